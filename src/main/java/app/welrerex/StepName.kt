/*
 * Maps each step to a fixed lowercase name. The when has no else branch, so any new Step case must
 * be added here before it compiles.
 */
package app.welrerex

internal const val ORDINARY_SECONDS = 10

internal fun stepName(s: Step): String =
    when (s) {
        is Step.Elders -> "elders"
        is Step.Setup -> "setup"
        is Step.Invite -> "invite"
        is Step.Room -> "room"
        // These cases match by equality, without is, as single objects.
        Step.Role -> "role"
        is Step.Consent -> "consent"
        is Step.Wake -> "wake"
        is Step.Journal -> "journal"
        is Step.Visit -> "visit"
        is Step.Confirm -> "confirm"
        Step.Survey -> "survey"
        Step.Ended -> "ended"
        Step.Update -> "update"
        is Step.Licenses -> "licenses"
    }
