/*
 * Draws the work-time picker: a title, start and end clock rows, a "not decided yet" chip and,
 * once the pick has a span, a summary line with the yes/no fit chips. The picker holds no pick of
 * its own. Each user action builds a new WorkPick through its set methods and hands it to onPick,
 * so the caller owns the state and passes the updated pick back in. While enabled, it also
 * collects an outside clock stream against the latest pick and callback.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.ClockPick
import app.welrerex.draft.SetupKeys
import app.welrerex.draft.Words
import app.welrerex.draft.WorkPick
import app.welrerex.record.TapKeys

@Composable
fun WorkPicker(words: Words, pick: WorkPick, onPick: (WorkPick) -> Unit, enabled: Boolean = true) {
    val gap = Arrangement.spacedBy(Space.x2)
    val use = LocalUsage.current
    // Clock times supplied from outside the picker apply to the current pick while it is enabled.
    val said = LocalWorkSaid.current
    // rememberUpdatedState lets the long-running collector, keyed only on said, read the current
    // pick and callback without restarting. Without it, outside clock times would be applied to
    // the pick from the first composition.
    val pickNow = rememberUpdatedState(pick)
    val onPickNow = rememberUpdatedState(onPick)
    // The effect exists only while this condition holds. Disabling the picker cancels the
    // collection, and enabling it again starts a new one.
    if (said != null && enabled) {
        LaunchedEffect(said) {
            said.collect(WorkPickCollector(onPickNow, pickNow))
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("work_picker"),
        verticalArrangement = Arrangement.spacedBy(Space.x2h),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.work_now), modifier = Modifier.testTag("work_now"),
            style = MaterialTheme.typography.titleMedium)
        // Two clock rows for the start and end; an undecided pick shows empty clocks.
        ClockRow(null, stringResource(R.string.setup_from), words, if (pick.undecided) ClockPick() else pick.from,
            "work_from", enabled, remember(onPick, pick) { { c: ClockPick -> pickFromClock(onPick, pick, c) } })
        ClockRow(stringResource(R.string.work_tilde), stringResource(R.string.setup_to), words, if (pick.undecided) ClockPick() else pick.to,
            "work_to", enabled, remember(onPick, pick) { { c: ClockPick -> pickToClock(onPick, pick, c) } })
        FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
            workPickerChoices(pick, enabled, use, onPick, this)
        }
        // The span is copied into a local so the null check smart-casts it for the lines below.
        val span = pick.span
        if (span != null) {
            val am = stringResource(R.string.work_am)
            val pm = stringResource(R.string.work_pm)
            val (h, m) = SetupKeys.duration(span.minutes)
            // The m == 0 case is checked first, so a span with both parts zero prints in the
            // hours-only form.
            val dur = when {
                m == 0 -> stringResource(R.string.work_dur_h, h)
                h == 0 -> stringResource(R.string.work_dur_m, m)
                else -> stringResource(R.string.work_dur_hm, h, m)
            }
            // An all-day span reads as such; any other prints its clock span and duration.
            val line = if (span.allDay) stringResource(R.string.work_all_day)
                else stringResource(R.string.work_summary_line,
                    SetupKeys.clockText(span.from, am, pm), SetupKeys.clockText(span.to, am, pm), dur)
            Text(keepAll(line), modifier = Modifier.testTag("work_summary"),
                style = MaterialTheme.typography.titleMedium)
            // The fit question and its answers.
            Text(stringResource(R.string.work_fit_q), modifier = Modifier.testTag("work_fit_q"),
                style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
                workPickerDetails(pick, enabled, use, onPick, this)
            }
        }
    }
}

// A picked clock goes to its own end of the pick.
private fun pickFromClock(onPick: (WorkPick) -> Unit, pick: WorkPick, c: ClockPick) = onPick(pick.setFrom(c))

/**
 * This is the end-clock counterpart of pickFromClock; only the to end changes.
 */
private fun pickToClock(onPick: (WorkPick) -> Unit, pick: WorkPick, c: ClockPick) = onPick(pick.setTo(c))

// The "not decided yet" chip; picking it again clears it (WorkPick.setUndecided).
@Composable
private fun workPickerChoices(pick: WorkPick, enabled: Boolean, use: UsageSink, onPick: (WorkPick) -> Unit, scope: FlowRowScope) {
    // The chip is selected while pick.undecided is true. The tap is recorded before the new pick
    // goes to the caller.
    Chip(stringResource(R.string.work_undecided), pick.undecided, "work_undecided", enabled) {
        use.tap(TapKeys.WORK_PICK, TapKeys.UNDECIDED)
        onPick(pick.setUndecided())
    }
}

// The answers to the fit question, shown once the pick has a span.
@Composable
private fun workPickerDetails(pick: WorkPick, enabled: Boolean, use: UsageSink, onPick: (WorkPick) -> Unit, scope: FlowRowScope) {
    // Yes is laid out before No. Each chip is selected only when pick.fit equals its own value.
    for ((on, label) in listOf(true to R.string.ask_yes, false to R.string.ask_no)) {
        // The test tag and the recorded tap both derive from the same boolean, so each answer has
        // its own distinct tag and tap key.
        Chip(stringResource(label), pick.fit == on, "work_fit_" + TapKeys.onOff(on), enabled) {
            use.tap(TapKeys.WORK_PICK, TapKeys.fit(on))
            onPick(pick.setFit(on))
        }
    }
}
