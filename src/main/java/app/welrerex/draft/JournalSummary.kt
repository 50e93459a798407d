/*
 * Builds one summary row per label, in the map's order, with trimmed text and flags for
 * required-but-empty and voice-entered items.
 */
package app.welrerex.draft

object JournalSummary {
    fun lines(
        labels: Map<String, String>,
        texts: Map<String, String>,
        required: List<String> = JournalConfig.REQUIRED_ITEMS,
        voice: Set<String> = emptySet(),
    ): List<SummaryLine> =
        labels.map { (key, title) ->
            val value = (texts[key] ?: "").trim()
            // Whitespace-only text counts as missing for required keys.
            SummaryLine(key, title, value, key in required && value.isEmpty(), key in voice)
        }

    fun missing(
        labels: Map<String, String>,
        texts: Map<String, String>,
        required: List<String> = JournalConfig.REQUIRED_ITEMS,
    ): List<String> =
        lines(labels, texts, required).filter { it.missing }.map { it.key }
}
