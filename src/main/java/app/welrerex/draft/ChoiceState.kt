package app.welrerex.draft

// Saved answers of one visit and the current step.
data class ChoiceState(
    val visitId: String,
    val picked: Map<String, Picked>,
    val step: Int = 0
)
