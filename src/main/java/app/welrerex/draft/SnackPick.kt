package app.welrerex.draft

import kotlinx.serialization.Serializable

// Optional snack block on a choice row: when, how much, the hour, and free-text alternatives
// for the time and amount.
@Serializable
data class SnackPick(
    val at: String? = null,
    val atOther: String = "",
    val amount: String? = null,
    val hour: Int? = null,
    val voice: Boolean = false,
    val amountOther: String = "",
)
