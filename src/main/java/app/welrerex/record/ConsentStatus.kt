package app.welrerex.record

import kotlinx.serialization.Serializable

/** 동의 현황. */
@Serializable
data class ConsentStatus(
    val version: String,
    val first: ConsentPart,
    val upload: ConsentPart,
    val needs: List<String>,
    val caregiver_id: String? = null,
)
