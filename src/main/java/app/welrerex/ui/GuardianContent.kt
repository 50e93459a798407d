/*
 * Draws the guardian step of setup from state the caller holds: one block per guardian row with a
 * name field, relation chips and an optional text field, an add button up to three rows, a notice
 * card with a timed acknowledgement, three alert questions, and the done and clear actions. Every
 * row edit goes through a per-row update lambda that swaps in a new list and marks that row
 * active. rules.voiceSlot then uses the active row to pick whose relation chips also register as
 * voice targets. Done hands the cleaned rows, the acknowledgement time in seconds and the answers
 * to onDone, and is enabled only when the caller's ok is true.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.welrerex.R
import app.welrerex.draft.Guardian
import app.welrerex.draft.GuardianAnswers
import app.welrerex.draft.GuardianRules
import app.welrerex.draft.WriterBook

/**
 * A full-width modifier with a tall minimum height, used for the done button.
 */
private val TallS = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

// The least time the notice must be shown before a tick counts as read.
private object Guard { const val READ_MS = 3_000L }

// Guardian step of setup: the guardian rows, the notice and its acknowledgement,
// the alert questions and the actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable internal fun guardianContent(
    use: UsageSink,
    nowMs: () -> Long,
    rules: GuardianRules,
    book: WriterBook,
    onDone: (List<Guardian>, Long?, GuardianAnswers?) -> Unit,
    ok: Boolean,
    onClear: (() -> Unit)?,
    saved: List<Guardian>,
    listState: MutableState<List<Guardian>>,
    gap: Arrangement.HorizontalOrVertical,
    activeState: MutableIntState,
    ackState: MutableState<Boolean>,
    shownAt: Long,
    ackSecState: MutableState<Long>,
    answersState: MutableState<GuardianAnswers>,
) {
    // The page (SetupGuardianScreen) holds the rows, the answers and the acknowledgement, and works out
    // ok from them.
    var list by listState
    // Assigning to these delegated vars writes the caller's MutableState objects, so the caller
    // sees each change and recomposes.
    var ans by answersState
    var ack by ackState
    var ackSec by ackSecState
    // The row last edited; the rules pick the row voice words act on from it.
    var active by activeState
    Text(keepAll(stringResource(R.string.guard_help)), Modifier.testTag("guard_help"))
    // update copies the list rather than mutating it, so the state receives a new value. For
    // example, editing row 1 of two rows sets active to 1 and replaces only index 1.
    list.forEachIndexed { i, g ->
        val update = { ng: Guardian ->
            active = i
            list = list.toMutableList().also { it[i] = ng }
        }
        // Only the row the rules name takes relation choices by voice.
        val voice = rules.voiceSlot(active, list.size) == i
        Text(stringResource(R.string.guard_n, i + 1), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            g.name, { s: String -> update(g.copy(name = rules.noPhone(s))) },
            Modifier.fillMaxWidth().testTag("guard_name_$i"),
            singleLine = true,
            label = { Text(stringResource(R.string.guard_q_name)) },
        )
        // Relation: family and friend choices, then a row for any other.
        Text(keepAll(stringResource(R.string.guard_rel_q)), Modifier.testTag("guard_rel_q_$i"))
        // Each group pairs a heading resource with the book's options. Choosing an option stores
        // its key in rel, and that key is also what marks the chip as selected.
        listOf(
            R.string.guard_rel_family to book.family,
            R.string.guard_rel_friend to book.friend,
        ).forEach { (head, opts) ->
            Text(stringResource(head), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
                for (o in opts) {
                    val pick = { update(g.copy(rel = o.key)) }
                    // Only on the voice row, the chip's label is registered with the same pick
                    // action, so saying the label does what a tap does.
                    if (voice) VoiceTarget(o.label, true, pick)
                    FilterChip(
                        selected = g.rel == o.key,
                        onClick = pick,
                        modifier = Modifier.heightIn(Sizes.touch).testTag("guard_rel_${i}_${o.key}"),
                        label = { Text(o.label) },
                        leadingIcon = if (g.rel == o.key) {
                            { Icon(Icons.Default.Check, null, Modifier.size(Sizes.iconSize)) }
                        } else {
                            null
                        },
                    )
                }
            }
        }
        FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
            // This chip stores the literal key "other" in rel. Whether a text field follows is
            // decided by rules.needsText, not by this key.
            val pick = { update(g.copy(rel = "other")) }
            if (voice) VoiceTarget(stringResource(R.string.guard_rel_other), true, pick)
            FilterChip(
                selected = g.rel == "other",
                onClick = pick,
                modifier = Modifier.heightIn(Sizes.touch).testTag("guard_rel_${i}_other"),
                label = { Text(stringResource(R.string.guard_rel_other)) },
                leadingIcon = if (g.rel == "other") {
                    { Icon(Icons.Default.Check, null, Modifier.size(Sizes.iconSize)) }
                } else {
                    null
                },
            )
        }
        // A relation outside the lists is typed in.
        if (rules.needsText(g.rel)) {
            // The typed relation passes through rules.noPhone, as the name does.
            OutlinedTextField(
                g.relOther,
                { s: String -> update(g.copy(relOther = rules.noPhone(s))) },
                Modifier.fillMaxWidth().testTag("guard_other_$i"),
                singleLine = true,
                label = { Text(stringResource(R.string.guard_rel_other)) },
            )
        }
    }
    // The button disappears at three rows. With two rows, a tap appends a blank Guardian, sets
    // active to 2, and the button is gone on the next composition.
    if (list.size < 3) OutlinedButton(
        {
            list = list + Guardian("")
            active = list.size - 1
        },
        Modifier.fillMaxWidth().heightIn(min = Sizes.touch).testTag("guard_add"),
    ) { Text(stringResource(R.string.guard_add)) }
    Card(Modifier.fillMaxWidth().testTag("guard_terms")) {
        Text(keepAll(stringResource(R.string.guard_terms)), Modifier.padding(Space.x2))
    }
    // The whole row toggles the acknowledgement.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.tall)
            .toggleable(
                value = ack, role = Role.Checkbox,
                onValueChange = {
                    // Too fast to have read it: treat as a tap, not consent
                    if (it && nowMs() - shownAt < Guard.READ_MS) {
                        // Ticking within READ_MS of shownAt only records a usage event and leaves
                        // ack false. For example, shownAt 10_000 and a tick at 12_500 gives 2_500,
                        // which is under 3_000.
                        use.record("too_fast")
                    } else {
                        // Unticking skips the timing test, because the test only applies when it
                        // is true, so it always lands here.
                        ack = it
                        // Integer division keeps whole seconds, so 12_999 ms is stored as 12. An
                        // untick also overwrites this value.
                        ackSec = nowMs() / 1000
                    }
                },
            )
            .testTag("guard_ack"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox has no handler of its own, so the row's toggleable is the single place the
        // tap is handled.
        Checkbox(ack, null)
        Text(keepAll(stringResource(R.string.guard_ack)), Modifier.padding(start = Space.x2))
    }
    // How guardians are alerted: fixed choices from the rules, labelled from resources.
    Text(keepAll(stringResource(R.string.guard_q_help)), style = MaterialTheme.typography.bodySmall)

    // Draws one question and a chip per code. A tap passes that code to set, and a current of null
    // leaves every chip unchecked.
    @Composable fun ask(raw: Int, key: String, codes: List<Pair<String, Int>>, current: String?, set: (String) -> Unit) {
        Text(keepAll(stringResource(raw)), Modifier.testTag("guard_q_${key}_q"))
        FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
            for ((code, label) in codes) FilterChip(
                current == code,
                {
                    set(code)
                },
                modifier = Modifier.heightIn(Sizes.touch).testTag("guard_q_${key}_$code"),
                label = { Text(stringResource(label)) },
                leadingIcon = if (current == code) {
                    { Icon(Icons.Default.Check, null, Modifier.size(Sizes.iconSize)) }
                } else {
                    null
                },
            )
        }
    }

    // zip pairs codes with labels by position and stops at the shorter list. If rules.SEND held
    // four codes, only the first three would get chips.
    ask(R.string.guard_q_send, "send", rules.SEND.zip(listOf(R.string.guard_a_1, R.string.guard_a_2, R.string.guard_a_3p)), ans.send) { ans = ans.copy(send = it) }
    ask(R.string.guard_q_sos, "sos", rules.SOS.zip(listOf(R.string.guard_a_n1, R.string.guard_a_n2, R.string.guard_a_n3p, R.string.guard_a_same)), ans.sos) { ans = ans.copy(sos = it) }
    ask(R.string.guard_q_order, "order", rules.ORDER.zip(listOf(R.string.guard_a_seq, R.string.guard_a_all, R.string.guard_a_any)), ans.order) { ans = ans.copy(order = it) }
    // Done can be said aloud as well as tapped.
    val done = {
        onDone(rules.clean(list), ackSec, ans)
    }
    // The voice target and the button share the done action and the ok flag, so speaking cannot
    // bypass the enabled state.
    VoiceTarget(stringResource(R.string.wake_done), ok, done)
    Button(done, TallS.testTag("setup_done"), ok) { Text(stringResource(R.string.wake_done)) }
    // Shown only when guardians were saved before, judged by saved rather than the rows
    // being edited.
    if (onClear != null && saved.isNotEmpty()) TextButton(
        {
            // The caller's onClear runs first, then the rows, the acknowledgement and the active
            // row are reset here. ackSec and the answers keep their values.
            onClear()
            list = emptyList()
            ack = false
            active = 0
        },
        Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.touch)
            .testTag("guard_clear"),
    ) { Text(keepAll(stringResource(R.string.guard_clear))) }
}
