/*
 * Renders chip rows for a journal screen: a band filter that writes the chosen band key, or null
 * for all, into a shared MutableState and reports each tap; hour-shift helpers that hand an
 * entry's item, id and new hour to a callback; quick memo chips; and a pick-or-other group. None
 * of the composables remembers state of its own. Selection comes from the caller's sets and state,
 * and changes go out through the passed callbacks or the MutableState. QuickMemos and PickOrOther
 * emit a title or text field as a sibling of their FlowRow, so the caller's layout places them.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.JournalConfig
import app.welrerex.draft.TimeEntry
import app.welrerex.draft.Choices
import app.welrerex.record.CareWords
import app.welrerex.record.TapKeys

private fun setBand(band: MutableState<String?>, k: String?) {
    band.value = k
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.bandChips(
    use: UsageSink,
    names: Map<String, Int>,
    band: MutableState<String?>,
) {
    // A null band means no band is chosen, which marks the all chip as selected.
    val sel = band.value
    // The tap is reported before the state changes, for the all chip and for each band chip.
    Chip(stringResource(R.string.band_all), sel == null, "band_all",
        onClick = {
            use.tap("timeline_band", "all")
            setBand(band, null)
        })
    // Each band's label needs a string resource in names under its key, since getValue throws if
    // the key is missing. For example, a band with from 6 and to 12 is labelled with band_range
    // filled with its name, 6 and 12.
    for (b in JournalConfig.BANDS) {
        Chip(
            stringResource(R.string.band_range, stringResource(names.getValue(b.key)), b.from, b.to),
            band.value == b.key,
            "band_${b.key}",
            onClick = {
                use.tap("timeline_band", TapKeys.value(b.key))
                setBand(band, b.key)
            },
        )
    }
}

// Without an hour set yet, the current hour is taken as is.
private fun shiftHourDown(onHour: (String, String?, Int) -> Unit, e: TimeEntry, nowHour: () -> Int) {
    val cur = e.hour
    // For an hour of 10, this passes Choices.shiftHour(10, -1), and Choices decides what happens
    // at the range edge.
    onHour(e.item, e.id, if (cur == null) nowHour() else Choices.shiftHour(cur, -1))
}

private fun shiftHourUp(onHour: (String, String?, Int) -> Unit, e: TimeEntry, nowHour: () -> Int) {
    val cur = e.hour
    // This follows the same rule as shiftHourDown, with a step of +1.
    onHour(e.item, e.id, if (cur == null) nowHour() else Choices.shiftHour(cur, +1))
}

/** Quick memo chips; a memo that was already used shows as selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickMemos(items: List<String>, used: Set<String>, onPick: (String) -> Unit) {
    // With no memos, not even the title is drawn.
    if (items.isEmpty()) return
    Text(stringResource(R.string.quick_title), style = MaterialTheme.typography.titleMedium)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(Space.x2),
        verticalArrangement = Arrangement.spacedBy(Space.x2),
    ) {
        val block = LocalTapBlock.current
        items.forEach { m ->
            val sel = used.contains(CareWords.key(m))
            // The reported index comes from indexOf, so duplicate memos report the first one's
            // index; with items a and b, tapping b reports q1. Without a block, tapping an already
            // selected chip does nothing.
            FilterChip(
                selected = sel,
                // While taps are blocked, the tap is only reported to the block.
                onClick = {
                    if (block != null) block.hit("tap", "quick_memo", "q${items.indexOf(m)}")
                    else if (!sel) onPick(m)
                },
                label = { Text(m) },
                modifier = Modifier.heightIn(min = Sizes.touch).testTag("quick_$m"),
                colors = greenChip(),
            )
        }
    }
}

/** Pick-or-other: chips plus a free "other" field. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PickOrOther(
    options: List<String>,
    picks: Set<String>,
    other: String,
    onPicks: (Set<String>) -> Unit,
    onOther: (String) -> Unit,
    otherMax: Int,
) {
    val use = LocalUsage.current
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(Space.x2),
        verticalArrangement = Arrangement.spacedBy(Space.x2),
    ) {
        // A chip is selected by exact option text, and pick also receives the usage sink and the
        // option's index.
        options.forEachIndexed { i, o ->
            FilterChip(
                selected = picks.contains(o),
                onClick = { pick(use, i, picks, o, onPicks) },
                label = { Text(o) },
                modifier = Modifier.heightIn(min = Sizes.touch).testTag("fb_$o"),
                colors = greenChip(),
            )
        }
    }
    // Edits go through keepOther with otherMax instead of straight to onOther.
    OutlinedTextField(
        value = other,
        onValueChange = { keepOther(onOther, otherMax, it) },
        modifier = Modifier.fillMaxWidth().testTag("pick_other"),
        label = { Text(stringResource(R.string.common_other)) },
    )
}
