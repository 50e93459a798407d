package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * The pick on one row: the value picked, the "other" text, an optional hour and the voice flag.
 */
@Serializable
data class RowPick(
    val value: String,
    val other: String = "",
    val hour: Int? = null,
    val voice: Boolean = false,
)
