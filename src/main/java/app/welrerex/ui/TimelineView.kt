/*
 * Shows a scrollable timeline of picked choices grouped by hour, with chips that narrow it to one
 * band. Timeline.entries builds entries from labels, book and picked, and Timeline.byHour groups
 * them against the active band. The band choice lives in remembered local state, so it resets when
 * the view leaves composition. The hour buttons only report a shifted hour through onHour, so the
 * list changes only once the caller passes in an updated picked.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.Choices
import app.welrerex.draft.JournalConfig
import app.welrerex.draft.Picked
import app.welrerex.draft.Timeline

/**
 * Full-width modifier with a minimum height of Sizes.tall, used for the close button.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable
internal fun TimelineView(labels: Map<String, String>, book: ChoiceBook, picked: Map<String, Picked>, nowHour: () -> Int, onHour: (item: String, id: String, hour: Int) -> Unit, onClose: () -> Unit) {
    // Holds one key from names, or null when no chip is selected.
    var band by remember { mutableStateOf<String?>(null) }
    val use = LocalUsage.current
    // Chips appear in this map's insertion order. A key with no match in JournalConfig.BANDS
    // leaves active null, so that chip filters nothing.
    val names = mapOf("morning" to R.string.band_morning, "lunch" to R.string.band_lunch, "evening" to R.string.band_evening)
    val entries = Timeline.entries(labels, book, picked)
    // The selected band filter; null shows every hour.
    val active = JournalConfig.BANDS.firstOrNull { it.key == band }
    val groups = Timeline.byHour(entries, active)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.x5), verticalArrangement = Arrangement.spacedBy(Space.x3h)) {
        Text(stringResource(R.string.timeline_open), Modifier.testTag("timeline_title"), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.timeline_help), style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
            // Tapping the selected chip clears the filter and records "band". Tapping any other
            // chip selects it and records "band:" plus its key.
            names.forEach { (key, label) ->
                FilterChip(selected = band == key, onClick = {
                    if (band == key) { use.record("band"); band = null }
                    else { use.record("band:$key"); band = key }
                }, modifier = Modifier.heightIn(min = Sizes.touch).testTag("band_$key"), label = { Text(stringResource(label)) })
            }
        }
        if (groups.isEmpty()) {
            Text(stringResource(R.string.timeline_empty), Modifier.testTag("timeline_empty"))
        }
        // Entries without an hour form a group under the null key, labelled timeline_no_hour and
        // tagged "hour_x".
        groups.forEach { (hour, group) ->
            val bar = hour?.let { Choices.hourText(book.words, it) } ?: stringResource(R.string.timeline_no_hour)
            Text(bar, Modifier.testTag("hour_${hour ?: "x"}"), style = MaterialTheme.typography.titleMedium)
            group.forEach { entry ->
                Row(horizontalArrangement = Arrangement.spacedBy(Space.x1h), verticalAlignment = Alignment.CenterVertically) {
                    Text("${entry.label} · ${entry.text}", Modifier.weight(1f).testTag("time_${entry.item}_${entry.id}"))
                    // An entry without an hour shifts from nowHour(), so a current hour of 9 sends
                    // 8. The value is not clamped here, so hour 0 sends -1.
                    OutlinedButton(onClick = { onHour(entry.item, entry.id, (entry.hour ?: nowHour()) - 1) }, modifier = Modifier.heightIn(min = Sizes.touch).testTag("earlier_${entry.item}_${entry.id}")) {
                        Text(stringResource(R.string.hour_earlier))
                    }
                    // Mirrors the earlier button, so a stored hour of 23 sends 24.
                    OutlinedButton(onClick = { onHour(entry.item, entry.id, (entry.hour ?: nowHour()) + 1) }, modifier = Modifier.heightIn(min = Sizes.touch).testTag("later_${entry.item}_${entry.id}")) {
                        Text(stringResource(R.string.hour_later))
                    }
                }
            }
        }
        // Closing only calls onClose and does not save the band filter.
        Button(onClick = onClose, modifier = Tall.testTag("timeline_close")) { Text(stringResource(R.string.timeline_close)) }
    }
}
