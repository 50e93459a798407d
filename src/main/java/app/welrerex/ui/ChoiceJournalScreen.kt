/*
 * Shows a journal entry as one scrolling column with one field per key of labels, and sends each
 * field's composed text to onNext. Each field's answer is a Picked value. Chip taps, free-text
 * boxes and mic results all change it, and Choices.compose turns it into text. The picks and the
 * current step live in state holders. These are seeded from a restored ChoiceState or from the
 * draft's memo evidence, and each change is reported through onState. When a voice flow is given,
 * VoiceCollector receives those same holders, so spoken commands and taps edit one shared state.
 * Opening the timeline replaces the whole column with TimelineView until it is closed.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.AutoPick
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceKeys
import app.welrerex.draft.ChoiceMemory
import app.welrerex.draft.ChoiceState
import app.welrerex.draft.Choices
import app.welrerex.draft.Draft
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.JournalConfig
import app.welrerex.draft.MemoLine
import app.welrerex.draft.Picked
import app.welrerex.draft.RowPick
import app.welrerex.draft.SnackPick
import app.welrerex.draft.VoiceCommand
import app.welrerex.draft.VoiceEffect
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.LocalTime

/**
 * Full width with a minimum height of Sizes.tall; only the done button uses it.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/**
 * Journal entry as one scrolling screen of fields. Each field is filled by
 * tapping its [ItemChoices] chips, and the screen composes those picks into
 * the text handed to [onNext].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChoiceJournalScreen(
    draft: Draft,
    labels: Map<String, String>,
    book: ChoiceBook,
    onNext: (Map<String, String>) -> Unit,
    memoTexts: Map<String, String> = emptyMap(),
    footer: @Composable () -> Unit = {},
    /** Saved screen state; null on first composition. */
    saved: ChoiceState? = null,
    onState: (ChoiceState) -> Unit = {},
    visitId: String = "",
    /** Voice-memo lines by id, used to pre-fill items from their evidence. */
    memoLines: Map<String, MemoLine> = emptyMap(),
    /** Current wall hour. */
    nowHour: () -> Int = { LocalTime.now().hour },
    /** Required items; blank ones are flagged. */
    required: List<String> = JournalConfig.REQUIRED_ITEMS,
    /** Hands-free commands; null = off. */
    voice: Flow<VoiceCommand>? = null,
    onVoice: (VoiceCommand, VoiceEffect) -> Unit = { _, _ -> },
    /** Number of medication rows chosen for this visit, or null. */
    medRows: Int? = null,
    onMedRows: (Int) -> Unit = {},
    /** A spoken amount for the n-th meal row; null if none. */
    mealRow: (Int) -> String? = { null },
    /** True while a picker is open. */
    hold: () -> Boolean = { false },
) {
    // The order in which labels yields its keys sets each field's index. That index drives the
    // step chips numbered from 1, the title "n of size", the step value, and the keys of tops.
    val keys = labels.keys.toList()
    val words = book.words
    // Resume from the saved state when ChoiceMemory accepts it for this visit.
    val back = remember { ChoiceMemory.restore(saved, visitId, keys) }
    // This is kept as a state holder rather than only a delegated var, so the same object can be
    // passed to VoiceCollector, which reads and moves the step.
    val stepState = remember { mutableIntStateOf(back?.step ?: 0) }
    var step by stepState
    // A restored map wins. Otherwise each key is seeded from the first draft item whose item
    // equals the key. Its evidence ids resolve to MemoLine entries from memoLines, falling back to
    // wrapping the memoTexts text, and ids found in neither are dropped. With no lines, the draft
    // text goes into the free-text slot. With lines, AutoPick.from decides. Example: ids [m1, m9],
    // where m1 is in memoLines and m9 only in memoTexts, gives two lines.
    val pickedState = remember {
        mutableStateOf(
            back?.picked ?: keys.associateWith { key ->
                val item = draft.items.firstOrNull { it.item == key }
                val lines = (item?.evidence_memo_ids ?: emptyList()).mapNotNull {
                    memoLines[it] ?: memoTexts[it]?.let { text -> MemoLine(text) }
                }
                if (lines.isEmpty()) Picked(other = item?.text ?: "")
                else AutoPick.from(
                    book.items[key] ?: ItemChoices("text"), lines, words,
                    if (key == book.setup.meal.item) { h -> h?.let(mealRow) } else { _ -> null },
                )
            },
        )
    }
    var picked by pickedState
    // Held with plain remember, not in ChoiceState, so the timeline view is not part of what
    // onState reports.
    var timeline by remember { mutableStateOf(false) }
    val use = LocalUsage.current
    // Every deliberate answer edit is logged through here.
    val setLog = remember(use) { { key: String, value: String -> use.log("item_set", key, "tap", value) } }
    val version = book.version
    // On a fresh session, log each pre-filled choice that came from speech.
    LaunchedEffect(Unit) {
        if (back == null) for (k in keys) {
            val choices = book.items[k] ?: ItemChoices("text")
            for (e in Choices.entries(choices, picked.getValue(k), words)) {
                if (e.voice) use.log(
                    "item_set", k, "voice",
                    ChoiceKeys.auto(book.version, choices, words, e.id),
                )
            }
        }
    }
    // Restarts on every change to picks or step and reports the whole state. This is what the
    // caller can later pass back as saved for ChoiceMemory.restore.
    LaunchedEffect(picked, step) { onState(ChoiceState(visitId, picked, step)) }
    // Recomputed on every recomposition. A key missing from book.items falls back to
    // ItemChoices("text"), the same fallback used for rendering, so the preview and the sent text
    // agree.
    val texts = keys.associateWith { k -> Choices.compose(book.items[k] ?: ItemChoices("text"), picked.getValue(k), words) }
    val scroll = rememberSaidScroll()
    // Top offset of each field, captured at layout time, by field index.
    val tops = remember { mutableStateMapOf<Int, Int>() }
    val scope = rememberCoroutineScope()
    // Holds a pair of pick maps, or null. This screen only creates it and passes it to
    // VoiceCollector.
    val undo = remember { mutableStateOf<Pair<Map<String, Picked>, Map<String, Picked>>?>(null) }
    // rememberUpdatedState lets the long-running collector read the newest hold lambda and
    // LocalOtherSay value without restarting collection.
    val holdNow = rememberUpdatedState(hold)
    val otherSayNow = rememberUpdatedState(LocalOtherSay.current)
    // Collection restarts only when a different flow object is passed, and a null flow collects
    // nothing. The collector gets the holders rather than their values, so each command sees the
    // picks and step as they are at that moment.
    LaunchedEffect(voice) {
        voice?.collect(VoiceCollector(holdNow, use, onVoice, otherSayNow, book, keys, nowHour, version, words, scope, required, pickedState, stepState, scroll, tops, undo))
    }

    // The early return means nothing below composes while the timeline is open, including the
    // resume-scroll effect. That effect re-enters, and runs again, once the timeline closes.
    if (timeline) {
        TimelineView(labels, book, picked, nowHour, { k, id, h ->
            use.log("edit", "hour_shift", "tap", "h$h")
            // Replaces only this key's pick with its hour-shifted copy. The log value is the new
            // hour prefixed with h, for example h14.
            picked = picked + (k to Choices.withHour(picked.getValue(k), id, h))
        }, {
            use.tap("timeline_close")
            timeline = false
        })
        return
    }

    // Indices outside keys are ignored, so jumping past the last field does nothing. With no
    // recorded top yet, the scroll goes to 0.
    val jump: (Int) -> Unit = { i ->
        if (i in keys.indices) {
            step = i
            scope.launch { scroll.animateScrollTo(tops[i] ?: 0) }
        }
    }
    // Bring the resumed step's field into view once its position is known.
    LaunchedEffect(Unit) {
        // Step 0 needs no scroll. For a later step, snapshotFlow waits until layout has stored
        // that field's top, then scrolls there at once without animation.
        if (step > 0) scroll.scrollTo(snapshotFlow { tops[step] }.filterNotNull().first())
    }
    // These are required keys whose composed text is empty, in field order. A required key that is
    // not in labels never appears here. The list colours titles, adds the per-field notice and the
    // bottom summary, and blocks onNext.
    val miss = keys.filter { it in required && texts.getValue(it).isEmpty() }
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(Space.x5),
        verticalArrangement = Arrangement.spacedBy(Space.x3h),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x1h),
            verticalArrangement = Arrangement.spacedBy(Space.x1h),
        ) {
            for ((i, k) in keys.withIndex()) {
                Chip("${i + 1}", i == step, "jump_$k", onClick = {
                    use.tap("jump")
                    jump(i)
                })
            }
        }
        OutlinedButton(
            { use.tap("timeline_open"); timeline = true },
            Modifier.heightIn(min = Sizes.touch).testTag("timeline_open"),
        ) { Text(stringResource(R.string.timeline_open)) }
        for ((index, k) in keys.withIndex()) {
            val choices = book.items[k] ?: ItemChoices("text")
            val p = picked.getValue(k)
            // Replaces only this key's entry. The handlers that use it build from p as it was at
            // this composition. The mic callbacks below re-read picked when they fire instead, so
            // a late result keeps edits made in between.
            val set = { v: Picked -> picked = picked + (k to v) }
            Column(
                Modifier.fillMaxWidth()
                    .onGloballyPositioned { tops[index] = it.positionInParent().y.toInt() }
                    .testTag("field_$k"),
                verticalArrangement = Arrangement.spacedBy(Space.x2),
            ) {
                Text(
                    stringResource(R.string.choice_step_title, index + 1, keys.size, labels.getValue(k)),
                    style = MaterialTheme.typography.headlineSmall,
                    color = if (k in miss) MaterialTheme.colorScheme.error else Color.Unspecified,
                    modifier = Modifier.testTag("title_$k"),
                )
                if (k in miss) {
                    Text(
                        stringResource(R.string.choice_required),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("required_$k"),
                    )
                }
                // Flips none and logs none or some. Turning none on jumps to the next field, which
                // does nothing on the last field. The row, pick and snack values are kept; they
                // are only hidden while none is set.
                Chip(words.none, p.none, "none_$k", ev = k to "none", onClick = {
                    val none = !p.none
                    setLog(k, if (none) "none" else "some")
                    set(p.copy(none = none))
                    if (none) jump(index + 1)
                })
                if (!p.none) {
                    // Row-count chips appear only when the caller supplied a count and this is the
                    // medication item. Tapping the count already chosen does not call onMedRows.
                    if (medRows != null && k == book.setup.medication.item) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(Space.x2),
                            verticalArrangement = Arrangement.spacedBy(Space.x2),
                        ) {
                            for (n in book.setup.medication.counts) {
                                Chip(stringResource(R.string.setup_med_rows, n), medRows == n, "med_rows_$n",
                                    onClick = { if (medRows != n) onMedRows(n) })
                            }
                        }
                    }
                    // One chip group per row name. A row listed in off always shows as unpicked
                    // because its stored pick is ignored. A row in hide is skipped unless it has a
                    // pick, so a row in both off and hide is always skipped.
                    if (choices.kind == "rows") {
                        for (a in choices.rows) {
                            val off = a in choices.off
                            val t = if (off) null else p.rows[a]
                            if (a in choices.hide && t == null) continue
                            Text(a, modifier = Modifier.testTag("row_${k}_$a"),
                                style = MaterialTheme.typography.titleMedium)
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                                verticalArrangement = Arrangement.spacedBy(Space.x2),
                            ) {
                                for (c in choices.values + words.other) {
                                    // Sets the row to this value and clears none. Tapping the chip
                                    // already selected sets the same value again rather than
                                    // clearing it.
                                    Chip(c, t?.value == c, "c_${k}_${a}_$c", onClick = {
                                        setLog(k, ChoiceKeys.row(version, choices, words, a, c))
                                        set(p.copy(none = false, rows = p.rows + (a to RowPick(c))))
                                    })
                                }
                            }
                            // The free-text box for a row appears only while that row's value is
                            // the other word. blockPress is given the same log key as the chip,
                            // and a setter for the text.
                            if (t != null && t.value == words.other) {
                                val source = blockPress(
                                    "item_set", k, ChoiceKeys.row(version, choices, words, a, words.other),
                                ) { v -> set(p.copy(rows = p.rows + (a to p.rows.getValue(a).copy(other = v)))) }
                                // The box becomes read-only whenever a LocalTapBlock value is
                                // present.
                                OutlinedTextField(
                                    t.other,
                                    { v -> set(p.copy(rows = p.rows + (a to p.rows.getValue(a).copy(other = v)))) },
                                    Modifier.fillMaxWidth().testTag("vt_${k}_$a"),
                                    readOnly = LocalTapBlock.current != null,
                                    label = { Text(stringResource(R.string.other)) },
                                    singleLine = true,
                                    interactionSource = source,
                                )
                            }
                            if (t != null && t.value == words.other) {
                                OtherMic(k, ChoiceKeys.row(version, choices, words, a, words.other), "vm_${k}_$a") { v ->
                                    val cur = picked.getValue(k)
                                    picked = picked + (k to cur.copy(rows = cur.rows + (a to cur.rows.getValue(a).copy(other = v))))
                                }
                            }
                        }
                    }
                    if (choices.kind == "picks") {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(Space.x2),
                            verticalArrangement = Arrangement.spacedBy(Space.x2),
                        ) {
                            // A multi-select group: each chosen pick is stored in rows under its
                            // own text as the key, with the other word included as a pick.
                            for (c in choices.picks + words.other) {
                                Chip(c, c in p.rows, "p_${k}_$c", onClick = {
                                    setLog(k, c)
                                    set(p.copy(none = false, rows = if (c in p.rows) p.rows - c else p.rows + (c to RowPick(c))))
                                })
                            }
                        }
                    }
                    // Each SnackPick gets a numbered header with a remove button, a when group and
                    // an amount group, and each group has its own other box and mic.
                    val sx = choices.snack
                    if (sx != null) {
                        for ((n, sk) in p.snacks.withIndex()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    stringResource(R.string.snack_n, sx.label, n + 1),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                TextButton(
                                    {
                                        use.tap("snack_remove")
                                        set(p.copy(snacks = p.snacks.filterIndexed { i, _ -> i != n }))
                                    },
                                    Modifier.heightIn(min = Sizes.touch).testTag("sx_$n"),
                                ) { Text("×") }
                            }
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                                verticalArrangement = Arrangement.spacedBy(Space.x2),
                            ) {
                                for (c in sx.whens + words.other) {
                                    Chip(c, sk.at == c, "sw_${n}_$c", onClick = {
                                        setLog(k, ChoiceKeys.snackWhen(version, sx, words, n, c))
                                        set(p.copy(snacks = p.snacks.toMutableList().also { it[n] = sk.copy(at = c) }))
                                    })
                                }
                            }
                            if (sk.at == words.other) {
                                val source = blockPress(
                                    "item_set", k, ChoiceKeys.snackWhen(version, sx, words, n, words.other),
                                ) { v -> set(p.copy(snacks = p.snacks.toMutableList().also { it[n] = sk.copy(atOther = v) })) }
                                OutlinedTextField(
                                    sk.atOther,
                                    { v -> set(p.copy(snacks = p.snacks.toMutableList().also { it[n] = sk.copy(atOther = v) })) },
                                    Modifier.fillMaxWidth().testTag("swt_$n"),
                                    readOnly = LocalTapBlock.current != null,
                                    label = { Text(stringResource(R.string.other)) },
                                    singleLine = true,
                                    interactionSource = source,
                                )
                            }
                            if (sk.at == words.other) {
                                OtherMic(k, ChoiceKeys.snackWhen(version, sx, words, n, words.other), "swm_$n") { v ->
                                    val cur = picked.getValue(k)
                                    // This reads the snack list as it is when the result arrives
                                    // and updates only atOther at index n.
                                    picked = picked + (k to cur.copy(snacks = cur.snacks.toMutableList().also { it[n] = it[n].copy(atOther = v) }))
                                }
                            }
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                                verticalArrangement = Arrangement.spacedBy(Space.x2),
                            ) {
                                for (c in sx.values + words.other) {
                                    Chip(c, sk.amount == c, "sa_${n}_$c", onClick = {
                                        setLog(k, ChoiceKeys.snackAmount(version, sx, words, n, c))
                                        set(p.copy(snacks = p.snacks.toMutableList().also { it[n] = sk.copy(amount = c) }))
                                    })
                                }
                            }
                            if (sk.amount == words.other) {
                                val source = blockPress(
                                    "item_set", k, ChoiceKeys.snackAmount(version, sx, words, n, words.other),
                                ) { v -> set(p.copy(snacks = p.snacks.toMutableList().also { it[n] = sk.copy(amountOther = v) })) }
                                OutlinedTextField(
                                    sk.amountOther,
                                    { v -> set(p.copy(snacks = p.snacks.toMutableList().also { it[n] = sk.copy(amountOther = v) })) },
                                    Modifier.fillMaxWidth().testTag("sat_$n"),
                                    readOnly = LocalTapBlock.current != null,
                                    label = { Text(stringResource(R.string.other)) },
                                    singleLine = true,
                                    interactionSource = source,
                                )
                            }
                            if (sk.amount == words.other) {
                                OtherMic(k, ChoiceKeys.snackAmount(version, sx, words, n, words.other), "sam_$n") { v ->
                                    val cur = picked.getValue(k)
                                    picked = picked + (k to cur.copy(snacks = cur.snacks.toMutableList().also { it[n] = it[n].copy(amountOther = v) }))
                                }
                            }
                        }
                        // Adding is disabled once six snacks exist.
                        OutlinedButton(
                            {
                                use.tap("snack_add")
                                set(p.copy(snacks = p.snacks + SnackPick()))
                            },
                            Modifier.heightIn(min = Sizes.touch).testTag("snack_add"),
                            enabled = p.snacks.size < 6,
                        ) { Text(stringResource(R.string.snack_add, sx.label)) }
                    }
                }
                // The main free-text box appears for every field kind, even while none is set.
                // Unlike the chips, it logs other on every change, so each keystroke is logged.
                val source = blockPress("item_set", k, "other") { v -> set(p.copy(other = v)) }
                OutlinedTextField(
                    p.other,
                    { v ->
                        setLog(k, "other")
                        set(p.copy(other = v))
                    },
                    Modifier.fillMaxWidth().testTag("other_$k"),
                    readOnly = LocalTapBlock.current != null,
                    label = { Text(stringResource(R.string.other)) },
                    interactionSource = source,
                )
                // The mic result replaces this key's other text, based on the current pick rather
                // than p.
                OtherMic(k, "other", "om_$k") { v -> picked = picked + (k to picked.getValue(k).copy(other = v)) }
                // Shows the text composed from the current picks, or a blank placeholder when it
                // is empty.
                val text = texts.getValue(k)
                Text(
                    if (text.isEmpty()) stringResource(R.string.choice_blank)
                    else stringResource(R.string.choice_preview, text),
                    modifier = Modifier.testTag("preview_$k"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            HorizontalDivider()
        }
        // Lists the labels of all missing required fields, in field order, separated by commas.
        if (miss.isNotEmpty()) {
            Text(
                stringResource(R.string.choice_missing, miss.joinToString(", ") { labels.getValue(it) }),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("choice_missing"),
            )
        }
        // Sends the composed text of every key only when no required field is blank. Otherwise it
        // only logs the tap, and the red markers above show what is missing.
        Button(
            { if (miss.isEmpty()) onNext(texts) else use.tap("choice_missing") },
            Tall.testTag("choice_done"),
        ) { Text(stringResource(R.string.choice_done)) }
        // The footer sits inside the scrolled column, below the done button.
        footer()
    }
}
