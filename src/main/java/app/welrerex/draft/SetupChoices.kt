package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * 食事・服薬の選択を束ねたドラフト。
 */
@Serializable
data class SetupChoices(
    val meal: SetupMeal = SetupMeal(),
    val medication: SetupMedication = SetupMedication(),
)
