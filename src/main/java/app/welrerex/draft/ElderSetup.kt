package app.welrerex.draft

import kotlinx.serialization.Serializable

/** 어르신별 셋업 상태. */
@Serializable
data class ElderSetup(
    val base: String = "",
    val baseOther: String = "",
    val medRows: Int = 0,
)
