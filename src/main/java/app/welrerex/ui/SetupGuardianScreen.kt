/*
 * Builds the guardian setup screen, along with the profile chip row and completion handlers.
 * SetupGuardianScreen keeps the guardian list, acknowledgement flag, answers, acknowledgement
 * seconds and active index in remembered Compose state. It rechecks readiness through
 * GuardianRules.done on every recomposition and passes everything to guardianContent inside a
 * SetupPage. Small helpers wrap reads and writes of each state holder.
 */
package app.welrerex.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.Guardian
import app.welrerex.draft.GuardianAnswers
import app.welrerex.draft.GuardianRules
import app.welrerex.draft.WriterBook
import app.welrerex.record.TapKeys

@Composable
internal fun FlowRowScope.profileSexChips(
    book: WriterBook,
    use: UsageSink,
    sexState: MutableState<String?>,
) {
    // Each entry in book.sex gets one chip, selected when its key equals the current selection and
    // tagged "profile_" plus the key.
    for (s in book.sex) Chip(
        s.label,
        sexSelection(sexState) == s.key,
        "profile_${s.key}",
        onClick = remember(use, s) {
            {
                tap(use, "profile_pick", TapKeys.value(s.key))
                setSexSelection(sexState, s.key)
            }
        },
    )
}

internal fun profileVoiceDone(
    use: UsageSink,
    ok: Boolean,
    onDone: (String, String) -> Unit,
    ageState: MutableState<String?>,
    sexState: MutableState<String?>,
) {
    // The tap is logged on every press, even when onDone is then skipped.
    tap(use, "setup_done", "profile")
    val age = ageSelection(ageState)
    val sex = sexSelection(sexState)
    // Example: ok is true and an age is chosen but sex is null, so only the tap is recorded.
    if (ok && age != null && sex != null) onDone(age, sex)
}

internal fun profileButtonDone(
    use: UsageSink,
    ok: Boolean,
    onDone: (String, String) -> Unit,
    ageState: MutableState<String?>,
    sexState: MutableState<String?>,
) {
    tap(use, "setup_done", "profile")
    val age = ageSelection(ageState)
    val sex = sexSelection(sexState)
    if (ok && age != null && sex != null) onDone(age, sex)
}

@Composable
fun SetupGuardianScreen(
    book: WriterBook,
    saved: List<Guardian>,
    savedAnswers: GuardianAnswers = GuardianAnswers(),
    message: String? = null,
    onClear: (() -> Unit)? = null,
    nowMs: () -> Long = remember { { SystemClock.elapsedRealtime() } },
    onDone: (List<Guardian>, Long?, GuardianAnswers?) -> Unit,
) {
    // Start with one blank guardian when none were saved.
    val listState = remember { mutableStateOf(saved.ifEmpty { listOf(Guardian()) }) }
    // These remember calls have no keys, so later changes to saved or savedAnswers do not reset
    // state already held.
    val ackState = remember { mutableStateOf(false) }
    val answersState = remember { mutableStateOf(savedAnswers) }
    // Taken once at first composition, so it marks when the screen first appeared; the default
    // clock counts from boot and ignores wall-clock changes.
    val shownAt = remember { nowMs() }
    val ackSecState = remember { mutableStateOf(0L) }
    val v = Arrangement.spacedBy(Space.x2)
    val use = LocalUsage.current
    // This reads state values during composition, so any write to the list, acknowledgement or
    // answers recomposes the screen and reruns the check.
    val ok = GuardianRules.done(book, readGuardians(listState), readAck(ackState), readAnswers(answersState))
    val activeState = remember { mutableIntStateOf(0) }
    SetupPage(keepAll(stringResource(R.string.guard_title)), screenTag = "setup_guardian", message = message, body = {
        guardianContent(use = use, nowMs = nowMs, rules = GuardianRules, book = book, onDone = onDone, ok = ok, onClear = onClear, saved = saved, listState = listState, gap = v, activeState = activeState, ackState = ackState, shownAt = shownAt, ackSecState = ackSecState, answersState = answersState)
    })
}

/**
 * Reading value during composition subscribes the caller to later changes of that state.
 */
private fun readGuardians(listState: MutableState<List<Guardian>>): List<Guardian> = listState.value

private fun writeGuardians(listState: MutableState<List<Guardian>>, value: List<Guardian>) {
    listState.value = value
}

private fun readAck(ackState: MutableState<Boolean>): Boolean = ackState.value

private fun writeAck(ackState: MutableState<Boolean>, value: Boolean) {
    ackState.value = value
}

private fun readAnswers(answersState: MutableState<GuardianAnswers>): GuardianAnswers = answersState.value

private fun writeAnswers(answersState: MutableState<GuardianAnswers>, value: GuardianAnswers) {
    answersState.value = value
}

private fun readAckSeconds(ackSecState: MutableState<Long>): Long = ackSecState.value

private fun writeAckSeconds(ackSecState: MutableState<Long>, value: Long) {
    ackSecState.value = value
}

private fun readActive(activeState: MutableIntState): Int = activeState.intValue

private fun writeActive(activeState: MutableIntState, value: Int) {
    activeState.intValue = value
}

internal fun whoSelection(who: MutableState<String?>): String? = who.value

internal fun setWhoSelection(who: MutableState<String?>, s: String) {
    who.value = s
}

internal fun otherText(other: MutableState<String?>): String? = other.value
