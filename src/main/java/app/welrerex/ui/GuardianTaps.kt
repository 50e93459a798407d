package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.Guardian
import app.welrerex.draft.GuardianAnswers
import app.welrerex.draft.GuardianRules
import app.welrerex.draft.WriterBook
import app.welrerex.draft.WriterPick
import app.welrerex.record.TapKeys

// Replaces guardian i with the edited copy and makes it the active card.
private fun editGuardian(i: Int, activeState: MutableIntState, listState: MutableState<List<Guardian>>, n: Guardian) {
    activeState.intValue = i
    // A new list is built and assigned rather than changing the one held in the state. i must be
    // within the list or this throws.
    val l = listState.value.toMutableList()
    l[i] = n
    listState.value = l
}

// Name field: phone numbers are stripped and the text is capped at 10 characters.
private fun nameChanged(set: (Guardian) -> Unit, g: Guardian, rules: GuardianRules, it: String) {
    set(g.copy(name = rules.noPhone(it).take(10)))
}

// One chip per known relationship; picking one stores its key on the guardian.
@Composable
private fun FlowRowScope.relationChips(
    rels: List<WriterPick>, g: Guardian, i: Int, say: Boolean, use: UsageSink, set: (Guardian) -> Unit,
) {
    for (x in rels) {
        Chip(x.label, g.rel == x.key, "guard_${i}_${x.key}", voice = say) {
            // Card numbers in the tap value count from 1 while tags use the 0-based index.
            use.tap("guard_pick", TapKeys.value("n${i + 1}.${x.key}"))
            set(g.copy(rel = x.key))
        }
    }
}

@Composable
private fun FlowRowScope.otherRelationChip(
    g: Guardian, i: Int, say: Boolean, use: UsageSink, set: (Guardian) -> Unit,
) {
    Chip(stringResource(R.string.guard_rel_other), g.rel == "other", "guard_${i}_other", voice = say) {
        use.tap("guard_pick", TapKeys.value("n${i + 1}.other"))
        set(g.copy(rel = "other"))
    }
}

// Note field: phone numbers are stripped and the text is capped at 20 characters.
private fun noteChanged(set: (Guardian) -> Unit, g: Guardian, rules: GuardianRules, it: String) {
    set(g.copy(relOther = rules.noPhone(it).take(20)))
}

// Appends an empty guardian and makes it the active card.
private fun addGuardian(use: UsageSink, listState: MutableState<List<Guardian>>, activeState: MutableIntState) {
    // The label counts from 1, so the new card is "n3" when two already exist.
    use.tap("guard_add", "n${listState.value.size + 1}")
    // The old size is the index the appended guardian will have (size 2 makes card 2 active in a
    // list of 3), so this must be read before the append.
    activeState.intValue = listState.value.size
    listState.value = listState.value + Guardian()
}

// Records how many seconds after the screen was shown the acknowledgement was ticked.
private fun ackChanged(
    nowMs: () -> Long,
    shownAt: Long,
    use: UsageSink,
    ackState: MutableState<Boolean>,
    ackSecState: MutableState<Long>,
    it: Boolean,
) {
    ackState.value = it
    if (it) {
        // Whole seconds, truncated (2500 ms gives 2); the floor of 0 keeps a clock that reads
        // earlier than shownAt from giving a negative value. Unticking keeps the last recorded
        // value.
        ackSecState.value = ((nowMs() - shownAt) / 1000L).coerceAtLeast(0L)
    }
    use.tap("guard_ack", if (it) "on" else "off")
}

// One question with its answer chips.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun askQuestion(
    gap: Arrangement.HorizontalOrVertical, use: UsageSink, q: Int, key: String,
    opts: List<Pair<String, Int>>, cur: String, pick: (String) -> Unit,
) {
    Text(keepAll(stringResource(q)), style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.testTag( "guard_q_$key"))
    FlowRow(
        horizontalArrangement = gap, verticalArrangement = gap,
    ) {
        for ((k, id) in opts) {
            Chip(stringResource(id), on = cur == k, tag = "guard_q_${key}_$k") {
                use.tap("guard_q", "gq_$key.$k")
                pick(k)
            }
        }
    }
}

// Finishes the step only when the rules accept the current guardians, acknowledgement and answers.
private fun finishGuardians(
    use: UsageSink,
    rules: GuardianRules,
    book: WriterBook,
    onDone: (List<Guardian>, Long, GuardianAnswers) -> Unit,
    listState: MutableState<List<Guardian>>,
    ackState: MutableState<Boolean>,
    answersState: MutableState<GuardianAnswers>,
    ackSecState: MutableState<Long>,
) {
    use.tap("setup_done", "guardian")
    // The tap is logged whether or not the rules accept; onDone receives the cleaned list, not the
    // raw one.
    if (rules.done(book, listState.value, ackState.value, answersState.value)) {
        onDone(rules.clean(listState.value), ackSecState.value, answersState.value)
    }
}

/**
 * Resets to one empty guardian at index 0 so the active index stays valid. The acknowledgement
 * time and answers are left as they were.
 */
private fun clearGuardians(
    use: UsageSink,
    onClear: () -> Unit,
    activeState: MutableIntState,
    listState: MutableState<List<Guardian>>,
    ackState: MutableState<Boolean>,
) {
    use.tap("guard_clear"); activeState.intValue = 0; listState.value = listOf(Guardian())
    ackState.value = false; onClear()
}
