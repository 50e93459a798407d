package app.welrerex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.WorkPick

/**
 * Full width with a minimum height, shared by the send button.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

private fun confirmFeedbackSkip(
    use: UsageSink,
    askWork: Boolean,
    onWork: (WorkPick) -> Unit,
    askEasy: Boolean,
    onEasy: (Boolean?) -> Unit,
    askCycle: Boolean,
    onCycle: (String?) -> Unit,
    shareTargets: List<*>,
    onShare: (Set<String>, String) -> Unit,
    onSkip: () -> Unit,
    pick: MutableState<WorkPick>,
    easy: MutableState<Boolean?>,
    cycle: MutableState<String?>,
    shares: MutableState<Set<String>>,
    shareOther: MutableState<String>,
) {
    // Skipping still sends whatever was asked and already answered, then moves on.
    tap(use, "cfb_skip")
    if (askWork) onWork(readPick(pick))
    if (askEasy) onEasy(readEasy(easy))
    if (askCycle) onCycle(readCycle(cycle))
    // Shares are reported only when there were targets to offer. The free text is trimmed first.
    if (shareTargets.isNotEmpty()) onShare(readShares(shares), readShareOther(shareOther).trim())
    // Runs after every answer callback, so those answers are handed over before the skip itself.
    onSkip()
}

/**
 * Joins newly-picked items onto what's already in the "other" box — space-separated, and clamped
 * to 900 characters.
 */
fun appendSaid(other: String, said: String): String {
    // A blank box yields only the trimmed new text, with no leading space. For example, other "fix
    // a  " and said " b" give "fix a b".
    val joined = if (other.isBlank()) said.trim() else "${other.trimEnd()} ${said.trim()}"
    // Clamping comes after joining and keeps the start, so text past 900 characters is dropped
    // from the end, which is the new text first.
    return joined.take(FEEDBACK_MAX)
}

/**
 * The text button that opens the feedback survey.
 */
@Composable
fun FeedbackButton(onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.testTag("feedback_open"),
    ) { Text(stringResource(R.string.feedback_open)) }
}

/**
 * The survey: two one-tap questions and a list of fixes to pick from, with an "other" line for
 * typing. Sending waits until both one-taps are answered; skipping is always possible.
 */
@Composable
fun SurveyScreen(
    busy: Boolean,
    options: List<String>,
    onSend: (easy: String, daily: String, fix: String) -> Unit,
    onSkip: () -> Unit,
) {
    // One-taps; "" means that one is not answered yet. The rest is the correction, kept until sent.
    var easy by remember { mutableStateOf("") }
    var daily by remember { mutableStateOf("") }
    var picks by remember { mutableStateOf<Set<String>>(emptySet()) }
    var other by remember { mutableStateOf("") }
    // The correction text, capped at 300 characters.
    val fix = pickText(options, picks, other).take(300)
    val use = LocalUsage.current
    Page(title = stringResource(R.string.survey_title)) {
        Choice3(stringResource(R.string.survey_easy), easy, "survey_easy") { easy = it }
        Choice3(stringResource(R.string.survey_daily), daily, "survey_daily") { daily = it }
        Text(stringResource(R.string.survey_fix), style = MaterialTheme.typography.titleMedium)
        PickOrOther(options, picks, other, { picks = it }, { other = it }, otherMax = 200)
        // Both one-taps must be answered before sending.
        val ready = !busy && easy.isNotEmpty() && daily.isNotEmpty()
        // Sends fix as worked out at the latest composition, already capped.
        Button(onClick = { tap(use, "survey_send"); onSend(easy, daily, fix) }, enabled = ready, modifier = Tall.testTag("survey_send")) {
            Text(stringResource(R.string.survey_send))
        }
        // Unlike send, skip is not disabled while busy.
        TextButton(onClick = { tap(use, "survey_skip"); onSkip() }, modifier = Modifier.testTag("survey_skip")) {
            Text(stringResource(R.string.survey_skip))
        }
    }
}
