package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * What is picked so far.
 * - rows — the pick per choice row; an absent row has not been picked yet.
 * - snacks — snack items picked.
 * - other — "other" row text so far.
 * - hour — hour, if already given.
 * - voice — voice input flag.
 */
@Serializable
public data class Picked(
    val none: Boolean = false,
    val rows: Map<String, RowPick> = emptyMap(),
    val snacks: List<SnackPick> = emptyList(),
    val other: String = "",
    val hour: Int? = null,
    val voice: Boolean = false,
)
