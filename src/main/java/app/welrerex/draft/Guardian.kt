package app.welrerex.draft

import kotlinx.serialization.Serializable

// One guardian.
@Serializable
data class Guardian(
    val name: String = "",
    val rel: String = "",
    val relOther: String = "",
)
