/*
 * Returns whatever SetupStage the supplied setupGate function yields on each invocation.
 */
package app.welrerex

import app.welrerex.draft.SetupStage

private class NextSetupStage(private val setupGate: () -> SetupStage) {
    suspend operator fun invoke(): SetupStage = setupGate()
}
