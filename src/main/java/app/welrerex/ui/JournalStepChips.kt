package app.welrerex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.welrerex.draft.ChoiceKeys
import app.welrerex.draft.Choices
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.Picked
import app.welrerex.draft.RowPick
import app.welrerex.draft.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun stepOf(step: MutableIntState): Int = step.intValue

private fun setStep(step: MutableIntState, i: Int) {
    step.intValue = i
}

// jump(i) makes step i current and scrolls it to the top; an index past the last step scrolls to the end.
private fun jumpToStep(
    keys: List<String>,
    scope: CoroutineScope,
    scroll: ScrollState,
    step: MutableIntState,
    tops: SnapshotStateMap<String, Int>,
    i: Int,
) {
    // Past the last step the step stays as it is and the target overshoots on purpose; ScrollState
    // clamps it to maxValue, so this lands at the end even if the content has grown. Otherwise a
    // negative index becomes 0, and a step with no recorded top scrolls to 0.
    if (i >= keys.size) scope.launch { scroll.animateScrollTo(maxOf(scroll.maxValue, scroll.value) + 100_000) }
    else { setStep(step, i.coerceAtLeast(0)); scope.launch { scroll.animateScrollTo(tops[keys[stepOf(step)]] ?: 0) } }
}

// The step chips: one per step, in order; the current step is selected and a step with text gets a check.
// A tap goes to the tap block when there is one, otherwise it is logged and jumps to that step.
@Composable
private fun FlowRowScope.stepChips(
    keys: List<String>,
    use: UsageSink,
    jump: (Int) -> Unit,
    step: MutableIntState,
    texts: Map<String, String>,
) {
    val tap = LocalTapBlock.current
    // texts must hold an entry for every key, since the label reads it with getValue, which throws
    // on a missing key.
    keys.forEachIndexed { i, s ->
        FilterChip(
            selected = i == stepOf(step),
            onClick = remember(tap, i, use, jump) { {
                // Labels, tags and log values are 1-based, so step index 0 is logged as "s1".
                val shown = i + 1
                if (tap != null) tap.hit("tap", "journal_step", "s$shown") else { use.tap("journal_step", "s$shown"); jump(i) }
            } },
            label = { Text("${i + 1}${if (texts.getValue(s).isNotEmpty()) " ✓" else ""}") },
            modifier = Modifier.testTag("step_${i + 1}"),
            colors = greenChip(),
        )
    }
}

// Stores the other-row text typed for row r.
private fun setRowOtherFromChip(set: (Picked) -> Unit, p: Picked, r: String, it: String) {
    set(Choices.rowOther(p, r, it))
}

// Replaces the item's record with np.
private fun recordPick(key: String, picked: MutableState<Map<String, Picked>>, np: Picked) {
    // Builds a new map so the state holds a new value and readers of picked see the change.
    picked.value = picked.value + (key to np)
}

// An item's None chip: ticking it logs "none" and moves on to the next step; unticking it is logged as a delete.
private fun tapNoneItem(p: Picked, nowHour: () -> Int, set: (Picked) -> Unit, setLog: (String, String) -> Unit, key: String, use: UsageSink, jump: (Int) -> Unit, i: Int) {
    val np = Choices.tapNone(p, nowHour()); set(np)
    // On the last step, i + 1 is past the end, so this scrolls to the bottom rather than selecting
    // a step.
    if (np.none) { setLog(key, "none"); use.tap("journal_next", "none"); jump(i + 1) }
    else use.log("delete", "item_none_off", "tap", null)
}

// A row's value chips followed by its "other" chip. When off, the chips are shown disabled and do nothing;
// otherwise a tap on the picked value clears it, and any other tap picks that value and logs it.
@Composable
private fun FlowRowScope.pickRowChips(off: Boolean, c: ItemChoices, key: String, r: String, w: Words, rp: RowPick?, ver: Int, nowHour: () -> Int, use: UsageSink, setLog: (String, String) -> Unit, set: (Picked) -> Unit, p: Picked) {
    if (off) { c.values.forEach { x -> Chip(x, false, "v_${key}_${r}_$x", enabled = false, onClick = remember { {} }) }; Chip(w.other, false, "vo_${key}_$r", enabled = false, onClick = remember { {} }) }
    else c.values.forEach { x ->
        val on = rp?.value == x
        Chip(x, on, "v_${key}_${r}_$x", ev = key to ChoiceKeys.row(ver, c, w, r, x), onClick = remember(rp, x, use, setLog, key, ver, c, w, r, set, p, nowHour) { {
            // Logging reads rp as it was before the tap: tapping the picked value is a delete, and
            // replacing an existing value is logged as an edit before the new key.
            if (rp?.value == x) use.log("delete", "item_row_off", "tap", null) else { if (rp != null) use.log("edit", "item_row_change", "tap", null); setLog(key, ChoiceKeys.row(ver, c, w, r, x)) }
            set(Choices.tapRow(p, r, x, nowHour()))
        } })
    }
    if (!off) Chip(w.other, rp?.value == w.other, "vo_${key}_$r", ev = key to ChoiceKeys.row(ver, c, w, r, w.other), onClick = remember(rp, w, use, setLog, key, ver, c, r, set, p, nowHour) {
        { if (rp?.value == w.other) use.log("delete", "item_row_off", "tap", null) else setLog(key, ChoiceKeys.row(ver, c, w, r, w.other))
           set(Choices.tapRow(p, r, w.other, nowHour())) }
    })
}

// Stores the other-row text entered in the field for row r.
private fun setRowOtherFromField(set: (Picked) -> Unit, p: Picked, r: String, it: String) {
    set(Choices.rowOther(p, r, it))
}

// Stores the spoken other-row text for row r in the item's current record.
private fun recordRowOther(key: String, r: String, picked: MutableState<Map<String, Picked>>, said: String) {
    // Reads the record from the state at call time rather than a captured copy; getValue throws if
    // the item has no record yet.
    picked.value = picked.value + (key to Choices.rowOther(picked.value.getValue(key), r, said))
}

// One chip per pick of the item; a chip is on while its pick has a row in the record.
@Composable
private fun FlowRowScope.pickChips(c: ItemChoices, p: Picked, key: String, ver: Int, w: Words, nowHour: () -> Int, use: UsageSink, setLog: (String, String) -> Unit, set: (Picked) -> Unit) {
    c.picks.forEach { x ->
        val on = p.rows[x] != null
        Chip(x, on, "p_${key}_$x", ev = key to ChoiceKeys.pick(ver, c, w, x), onClick = remember(p, x, use, setLog, key, ver, c, w, set, nowHour) { {
            if (p.rows[x] != null) use.log("delete", "item_pick_off", "tap", null) else setLog(key, ChoiceKeys.pick(ver, c, w, x))
            set(Choices.tapRow(p, x, x, nowHour()))
        } })
    }
}
