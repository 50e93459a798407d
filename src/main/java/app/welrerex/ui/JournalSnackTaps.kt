/*
 * Tap, text and voice handlers, plus two chip rows, for a journal screen's item picks and
 * per-snack "when" and amount choices. Each handler builds a new Picked through Choices and passes
 * it to set, except the "Said" handlers, which write straight into the shared MutableState map
 * under key. Choices are reported through setLog with a ChoiceKeys key, while removals and clears
 * go to UsageSink as "delete" events.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.welrerex.draft.ChoiceKeys
import app.welrerex.draft.Choices
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.Picked
import app.welrerex.draft.SnackChoices
import app.welrerex.draft.SnackPick
import app.welrerex.draft.Words

/**
 * A tap on an item that already has a row counts as turning it off and logs a delete; otherwise
 * the pick key is logged. Either way tapRow gets x twice and the current hour, which may be null.
 */
private fun onItemPickTap(p: Picked, x: String, use: UsageSink, setLog: (String, Any?) -> Unit, key: String, ver: Int, c: ItemChoices, w: Words, set: (Picked) -> Unit, nowHour: () -> Int?) {
    if (p.rows[x] != null) use.log("delete", "item_pick_off", "tap", null) else setLog(key, ChoiceKeys.pick(ver, c, w, x))
    set(Choices.tapRow(p, x, x, nowHour()))
}

private fun onSnackRemoveTap(use: UsageSink, n: Int, set: (Picked) -> Unit, p: Picked) {
    // The snack index is tagged with an "s" prefix, so removing snack 2 logs "s2".
    use.log("delete", "snack_remove", "tap", "s$n")
    set(Choices.removeSnack(p, n))
}

@Composable
private fun FlowRowScope.SnackWhenChips(sn: SnackChoices, s: SnackPick, n: Int, key: String, ver: Int, w: Words, setLog: (String, Any?) -> Unit, set: (Picked) -> Unit, p: Picked) {
    for (x in sn.whens) {
        val on = s.at == x
        val tag = "sw_${n}_$x"
        // Keying remember on p and s rebuilds the lambda whenever the pick changes, so a tap never
        // hands a stale Picked to Choices.setSnack.
        val tap = remember(setLog, key, ver, sn, w, n, x, set, p, s) {
            {
                onSnackWhenTap(setLog, key, ver, sn, w, n, x, set, p, s)
            }
        }
        Chip(x, on, tag, ev = key to ChoiceKeys.snackWhen(ver, sn, w, n, x), onClick = tap)
    }
    // This chip is lit whenever at equals w.other, even if that text is also one of sn.whens.
    val ono = s.at == w.other
    val ontag = "swo_${n}"
    val toggle = remember(setLog, key, ver, sn, w, n, set, p, s) {
        {
            onSnackWhenOtherTap(setLog, key, ver, sn, w, n, set, p, s)
        }
    }
    Chip(w.other, ono, ontag, ev = key to ChoiceKeys.snackWhen(ver, sn, w, n, w.other), onClick = toggle)
}

private fun onSnackWhenTap(
    setLog: (String, Any?) -> Unit,
    key: String,
    ver: Int,
    sn: SnackChoices,
    w: Words,
    n: Int,
    x: String,
    set: (Picked) -> Unit,
    p: Picked,
    s: SnackPick
) {
    // The key is logged even when this tap ends up clearing the choice.
    setLog(key, ChoiceKeys.snackWhen(ver, sn, w, n, x))
    // tapping the chosen chip again clears it
    set(Choices.setSnack(p, n, s.copy(at = if (s.at == x) null else x)))
}

private fun onSnackWhenOtherTap(
    setLog: (String, Any?) -> Unit,
    key: String,
    ver: Int,
    sn: SnackChoices,
    w: Words,
    n: Int,
    set: (Picked) -> Unit,
    p: Picked,
    s: SnackPick
) {
    setLog(key, ChoiceKeys.snackWhen(ver, sn, w, n, w.other))
    set(Choices.setSnack(p, n, s.copy(at = if (s.at == w.other) null else w.other)))
}

/**
 * Change and Done apply the same update: the typed text replaces atOther.
 */
private fun onSnackNameChange(set: (Picked) -> Unit, p: Picked, n: Int, s: SnackPick, it: String) =
    set(Choices.setSnack(p, n, s.copy(atOther = it)))

private fun onSnackNameDone(set: (Picked) -> Unit, p: Picked, n: Int, s: SnackPick, it: String) =
    set(Choices.setSnack(p, n, s.copy(atOther = it)))

private fun onSnackNameSaid(
    key: String,
    picked: MutableState<Map<String, Picked>>,
    n: Int,
    said: String
) {
    // Reads the map at call time rather than a captured Picked; getValue throws if key has no
    // entry.
    val cur = picked.value.getValue(key)
    // An index past the end of snacks, for example after that snack was removed, makes this a
    // no-op.
    val s = cur.snacks.getOrNull(n) ?: return
    picked.value = picked.value + (key to Choices.setSnack(cur, n, s.copy(atOther = said)))
}

@Composable
private fun FlowRowScope.SnackAmountChips(sn: SnackChoices, s: SnackPick, n: Int, key: String, ver: Int, w: Words, setLog: (String, Any?) -> Unit, set: (Picked) -> Unit, p: Picked) {
    // Mirrors SnackWhenChips for the amount field, with "sa_" and "sao_" test tags.
    for (x in sn.values) {
        val on = s.amount == x
        val tag = "sa_${n}_$x"
        val tap = remember(setLog, key, ver, sn, w, n, x, set, p, s) {
            {
                onSnackAmountTap(setLog, key, ver, sn, w, n, x, set, p, s)
            }
        }
        Chip(x, on, tag, ev = key to ChoiceKeys.snackAmount(ver, sn, w, n, x), onClick = tap)
    }
    val ono = s.amount == w.other
    val ontag = "sao_${n}"
    val toggle = remember(setLog, key, ver, sn, w, n, set, p, s) {
        {
            onSnackAmountOtherTap(setLog, key, ver, sn, w, n, set, p, s)
        }
    }
    Chip(w.other, ono, ontag, ev = key to ChoiceKeys.snackAmount(ver, sn, w, n, w.other), onClick = toggle)
}

private fun onSnackAmountTap(
    setLog: (String, Any?) -> Unit,
    key: String,
    ver: Int,
    sn: SnackChoices,
    w: Words,
    n: Int,
    x: String,
    set: (Picked) -> Unit,
    p: Picked,
    s: SnackPick
) {
    setLog(key, ChoiceKeys.snackAmount(ver, sn, w, n, x))
    set(Choices.setSnack(p, n, s.copy(amount = if (s.amount == x) null else x)))
}

private fun onSnackAmountOtherTap(
    setLog: (String, Any?) -> Unit,
    key: String,
    ver: Int,
    sn: SnackChoices,
    w: Words,
    n: Int,
    set: (Picked) -> Unit,
    p: Picked,
    s: SnackPick
) {
    setLog(key, ChoiceKeys.snackAmount(ver, sn, w, n, w.other))
    set(Choices.setSnack(p, n, s.copy(amount = if (s.amount == w.other) null else w.other)))
}

/**
 * Change and Done both store the text as amountOther.
 */
private fun onSnackNoteChange(set: (Picked) -> Unit, p: Picked, n: Int, s: SnackPick, it: String) =
    set(Choices.setSnack(p, n, s.copy(amountOther = it)))

private fun onSnackNoteDone(set: (Picked) -> Unit, p: Picked, n: Int, s: SnackPick, it: String) =
    set(Choices.setSnack(p, n, s.copy(amountOther = it)))

private fun onSnackNoteSaid(
    key: String,
    picked: MutableState<Map<String, Picked>>,
    n: Int,
    said: String
) {
    // Same lookup and bounds rule as onSnackNameSaid, but the recognised text goes to amountOther.
    val cur = picked.value.getValue(key)
    val s = cur.snacks.getOrNull(n) ?: return
    picked.value = picked.value + (key to Choices.setSnack(cur, n, s.copy(amountOther = said)))
}

private fun onSnackAddTap(
    use: UsageSink,
    set: (Picked) -> Unit,
    p: Picked,
    nowHour: () -> Int?
) {
    // The new snack is seeded with the current hour, which may be null.
    use.tap("snack_add")
    set(Choices.addSnack(p, nowHour()))
}

private fun onOtherChange(
    p: Picked,
    setLog: (String, Any?) -> Unit,
    key: String,
    use: UsageSink,
    set: (Picked) -> Unit,
    nowHour: () -> Int?,
    it: String
) {
    // Logs only when the text crosses between blank and non-blank: "" to "tea" logs a pick, "tea"
    // to " " logs a clear, and "tea" to "teas" logs nothing.
    if (p.other.isBlank() && it.isNotBlank()) setLog(key, "other")
    else if (p.other.isNotBlank() && it.isBlank()) use.log("delete", "item_other_clear", "tap", null)
    set(Choices.setOther(p, it, nowHour()))
}

private fun onOtherDone(
    set: (Picked) -> Unit,
    p: Picked,
    nowHour: () -> Int?,
    it: String
) = set(Choices.setOther(p, it, nowHour()))

private fun onOtherSaid(
    key: String,
    nowHour: () -> Int?,
    picked: MutableState<Map<String, Picked>>,
    said: String
) {
    // Unlike onOtherDone, this reads the current map entry, so it applies to the latest Picked; a
    // missing key throws.
    picked.value = picked.value + (key to Choices.setOther(picked.value.getValue(key), said, nowHour()))
}

private fun onJournalDone(
    use: UsageSink,
    miss: List<*>,
    onNext: (Map<*, *>) -> Unit,
    texts: Map<*, *>
) {
    // The outcome is "missing" when any item is in miss, but onNext still runs either way.
    use.tap("journal_done", if (miss.isEmpty()) "ok" else "missing")
    onNext(texts)
}
