/*
 * Supports a feedback confirmation screen with thin read and write wrappers over Compose
 * MutableState values, a send routine, composable follow-up questions and a dictation starter. The
 * questions and dictation helpers write into the same MutableState objects that the send routine
 * later reads, so the caller must pass the same instances to each. Sending reports only the
 * answers whose ask flag is set, and submits the typed text last.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.SetupKeys
import app.welrerex.draft.WorkPick
import app.welrerex.record.FeedbackGate
import app.welrerex.record.TapKeys

// Reads and writes of the feedback confirmation screen's remembered state.
private fun readText(d: MutableState<String>) = d.value
private fun writeText(d: MutableState<String>, v: String) { d.value = v }
/**
 * Some readers are internal so other files in the module can read these values, while every writer
 * is private, so only this file changes them.
 */
internal fun readCycle(d: MutableState<String?>) = d.value
private fun writeCycle(d: MutableState<String?>, v: String?) { d.value = v }
internal fun readShares(d: MutableState<Set<String>>) = d.value
private fun writeShares(d: MutableState<Set<String>>, v: Set<String>) { d.value = v }
internal fun readShareOther(d: MutableState<String>) = d.value
private fun writeShareOther(d: MutableState<String>, v: String) { d.value = v }
private fun readDictating(d: MutableState<Boolean>): Boolean = d.value
private fun writeDictating(d: MutableState<Boolean>, v: Boolean) { d.value = v }
internal fun readPick(d: MutableState<WorkPick>) = d.value
private fun writePick(d: MutableState<WorkPick>, v: WorkPick) { d.value = v }
internal fun readEasy(d: MutableState<Boolean?>) = d.value
private fun writeEasy(d: MutableState<Boolean?>, v: Boolean?) { d.value = v }

/**
 * Logs the tap, then calls each enabled answer callback in a fixed order: work, easy, cycle, then
 * share. Share is reported only when targets exist, with the extra share text trimmed. The text
 * goes through FeedbackGate.clean and onSubmit is called last.
 */
private fun confirmFeedbackSend(
    u: UsageSink, askWork: Boolean, onWork: (WorkPick) -> Unit, askEasy: Boolean, onEasy: (Boolean?) -> Unit,
    askCycle: Boolean, onCycle: (String?) -> Unit, shareTargets: List<app.welrerex.draft.ShareTarget>,
    onShare: (Set<String>, String) -> Unit, onSubmit: (String) -> Unit,
    pick: MutableState<WorkPick>, easy: MutableState<Boolean?>, cycle: MutableState<String?>,
    shares: MutableState<Set<String>>, shareOther: MutableState<String>, t: MutableState<String>,
) {
    u.tap("cfb_send")
    if (askWork) onWork(readPick(pick))
    if (askEasy) onEasy(readEasy(easy))
    if (askCycle) onCycle(readCycle(cycle))
    if (shareTargets.isNotEmpty()) onShare(readShares(shares), readShareOther(shareOther).trim())
    onSubmit(FeedbackGate.clean(readText(t)))
}

/**
 * Every chip is disabled while busy, so answers cannot change during a send.
 */
@Composable
private fun confirmFeedbackQuestions(
    askEasy: Boolean,
    easyQ: String?,
    askCycle: Boolean,
    pick: MutableState<WorkPick>,
    askWorkWhen: Boolean,
    fitQ: ((app.welrerex.draft.WorkSpan) -> String)?,
    busy: Boolean,
    u: UsageSink,
    easy: MutableState<Boolean?>,
    cycle: MutableState<String?>,
) {
    if (askEasy) {
        // The picked span counts only when askWorkWhen is set and fit is exactly true; a null fit
        // is treated like false.
        val pickedSpan = readPick(pick).let {
            it.span.takeIf { _ -> askWorkWhen && it.fit == true }
        }
        // Question text falls back in order. If easyQ is null and the pick has fit true with
        // askWorkWhen set, a non-null fitQ builds the text from the span; otherwise the default
        // string is used.
        val why = easyQ ?: pickedSpan?.let { fitQ?.invoke(it) } ?: stringResource(R.string.work_want_q)
        Text(
            why.keepAll(),
            modifier = Modifier.testTag("cfb_easy_q"),
            style = MaterialTheme.typography.titleMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
        ) {
            // The answer is tri-state. Tapping the chip that is already selected clears the answer
            // to null, and tapping the other chip sets its value. Logging reads the state after
            // the write, so tapping yes while it is true logs the null value.
            Chip(stringResource(R.string.ask_yes), readEasy(easy) == true,
                "cfb_easy_yes", enabled = !busy,
                onClick = { writeEasy(easy, if (readEasy(easy) == true) null else true)
                    u.tap("cfb_easy", TapKeys.easy(readEasy(easy))) })
            Chip(stringResource(R.string.ask_no), readEasy(easy) == false,
                "cfb_easy_no", enabled = !busy,
                onClick = { writeEasy(easy, if (readEasy(easy) == false) null else false)
                    u.tap("cfb_easy", TapKeys.easy(readEasy(easy))) })
        }
    }
    if (askCycle) {
        Text(
            stringResource(R.string.work_cycle_q).keepAll(),
            modifier = Modifier.testTag("cfb_cycle_q"),
            style = MaterialTheme.typography.titleMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
        ) {
            // zip stops at the shorter list, so only as many cycle keys as there are five labels
            // get a chip. Clearing a cycle logs "off"; choosing one logs "cycle." followed by its
            // key.
            SetupKeys.CYCLES.zip(listOf(
                R.string.cycle_w1, R.string.cycle_m1, R.string.cycle_m3,
                R.string.cycle_m6, R.string.cycle_y1,
            )).forEach { (k, label) ->
                Chip(stringResource(label), readCycle(cycle) == k, "cfb_cycle_$k",
                    enabled = !busy,
                    onClick = {
                        writeCycle(cycle, if (readCycle(cycle) == k) null else k)
                        u.tap("cfb_cycle", readCycle(cycle)?.let { "cycle.$it" } ?: "off")
                    })
            }
        }
        Text(
            stringResource(R.string.work_cycle_note).keepAll(),
            modifier = Modifier.testTag("cfb_cycle_note"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Starts dictation; the spoken text is appended to the typed text.
private fun confirmFeedbackVoice(
    u: UsageSink, onVoice: ((((String?) -> Unit)) -> Unit)?, dictating: MutableState<Boolean>, t: MutableState<String>,
) {
    u.tap("cfb_voice")
    // The flag is set before dictation starts and is cleared inside the callback, whatever the
    // result.
    writeDictating(dictating, true)
    // A null or blank result leaves the text untouched
    onVoice?.invoke { said ->
        writeDictating(dictating, false)
        // A missing result is logged as a miss.
        if (said.isNullOrBlank()) u.log("voice", "cfb_miss", "voice", null) else {
            u.log("voice", "cfb_said", "voice", null)
            // The current text is read when the result arrives, so typing done during dictation is
            // kept before the spoken text is appended.
            writeText(t, appendSaid(readText(t), said))
        }
    }
}
