package app.welrerex.draft

import kotlinx.serialization.Serializable

// Answers to the three questions. complete: all three answers are among the values
// GuardianRules allows.
@Serializable
data class GuardianAnswers(
    val send: String? = null,
    val sos: String? = null,
    val order: String? = null,
) {
    /**
     * Recomputed on every read; with no backing field, it is never written when serialized.
     */
    val complete: Boolean
        get() = send in GuardianRules.SEND &&
            sos in GuardianRules.SOS &&
            order in GuardianRules.ORDER
}
