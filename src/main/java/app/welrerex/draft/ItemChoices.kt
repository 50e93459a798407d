package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * What was checked on one card. [kind] picks the layout and defaults to `rows`.
 */
@Serializable
data class ItemChoices(
    val kind: String = "rows",
    /** All offered rows. */
    val rows: List<String> = emptyList(),
    /** Values that go with [rows]. */
    val values: List<String> = emptyList(),
    /** Ticked rows. */
    val picks: List<String> = emptyList(),
    /** What was said about each entry, keyed by entry. */
    val says: Map<String, List<String>> = emptyMap(),
    /** Optional snack choices; null when not set. */
    val snack: SnackChoices? = null,
    /** metric → the answer given. */
    val keys: Map<String, String> = emptyMap(),
    /** source → where it moved. */
    val moved: Map<String, String> = emptyMap(),
    /** Rows hidden outright. */
    val hide: List<String> = emptyList(),
    /** Rows switched off; [live] leaves them out. */
    val off: List<String> = emptyList(),

    /** The clinician's own words beside this card. */
    val note: String = ""
) {
    /** All [rows] minus the [off] ones. */
    val live: List<String> get() = if (off.isEmpty()) rows else rows.filter { it !in off }
}
