package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * The meal and medication setup choices, together.
 */
@Serializable
data class SetupChoices(
    val meal: SetupMeal = SetupMeal(),
    val medication: SetupMedication = SetupMedication(),
)
