package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * Serializable set of choices offered to people: [items] for a tap,
 * [quick_memos], the suggestion lines ([commands]/[item_says]/[feedback_picks]),
 * [words], the [typos] and [share_targets] tables, and the [setup] choices.
 * Every field is optional when decoding and falls back to its default.
 */
@Serializable
data class ChoiceBook(
    val share_targets: List<ShareTarget> = emptyList(),
    val version: Int = 1,
    val words: Words = Words(),
    val items: Map<String, ItemChoices> = emptyMap(),
    val quick_memos: List<String> = emptyList(),
    val feedback_picks: List<String> = emptyList(),
    val commands: Map<String, List<String>> = emptyMap(),
    val item_says: Map<String, List<String>> = emptyMap(),
    val typos: List<Typo> = emptyList(),
    val setup: SetupChoices = SetupChoices(),
)
