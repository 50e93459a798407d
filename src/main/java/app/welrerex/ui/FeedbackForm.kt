/*
 * Collects a feedback message and a star rating, then hands both to the host through onSend.
 * Picks, free text, stars and the two dictation flags live in remembered Compose state, and each
 * change recomposes the form. The outgoing text is rebuilt from picks and other by pickText on
 * every recomposition, so it always matches what is on screen. Button taps are reported through
 * tap with the ambient LocalUsage before their action runs.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.welrerex.R

// Feedback form: the choice picker, an optional voice dictation button, the star rating and the
// cancel and send buttons.
@Composable
fun FeedbackForm(
    options: List<String>,
    onSend: (String, Int) -> Unit,
    onDismiss: () -> Unit,
    onDictate: (((String) -> Unit) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Held in a Set, so choosing the same option twice keeps a single entry.
    var picks by remember { mutableStateOf<Set<String>>(emptySet()) }
    var other by remember { mutableStateOf("") }
    // Zero means no rating yet; only the star buttons set it, to a value from 1 to 5, and nothing
    // sets it back to zero.
    var stars by remember { mutableIntStateOf(0) }
    // dictation state: whether a recording is in progress, and whether the last one failed;
    // the dictation button is shown only when the host supplies onDictate
    var dictating by remember { mutableStateOf(false) }
    var missed by remember { mutableStateOf(false) }
    val use = LocalUsage.current
    // This is the exact string passed to onSend, so any change to picks or other changes what is
    // sent.
    val text = pickText(options, picks, other)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Space.x2h),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.feedback_help))
        PickOrOther(
            options = options,
            picks = picks,
            other = other,
            onPicks = { picks = it },
            onOther = { other = it },
            FEEDBACK_MAX,
        )
        // The host gets a callback to call once with the heard text, and it may call it later,
        // after the recording ends.
        if (onDictate != null) {
            OutlinedButton(
                onClick = {
                    missed = false
                    dictating = true
                    tap(use, "feedback_voice")
                    onDictate { heard ->
                        dictating = false
                        // A blank result such as "" or "  " turns on the error line and leaves
                        // other as it was. For a non-blank result, other "slow" and heard "login"
                        // give "slow login". The next tap clears the error.
                        if (heard.isBlank()) {
                            missed = true
                        } else {
                            // appended, never overwriting: the writer may have typed or chosen already
                            other = if (other.isBlank()) heard else "$other $heard"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch).testTag("feedback_voice"),
                enabled = !dictating,
            ) { Text(stringResource(if (dictating) R.string.feedback_voice_listening else R.string.feedback_voice)) }
            if (missed) Text(
                text = stringResource(R.string.feedback_voice_failed),
                modifier = Modifier.testTag("feedback_voice_failed"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // star rating: one selectable group, each star with its own spoken description
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(Space.x1),
            verticalAlignment = Alignment.Top,
        ) {
            // Stars up to the current rating are filled, so with stars = 3 the first three show ★
            // and the last two show ☆.
            for (i in 1..5) {
                // Resolved here because stringResource is composable and cannot be called inside
                // the semantics lambda below.
                val desc = stringResource(R.string.feedback_star_desc, i)
                TextButton(
                    onClick = {
                        tap(use, "feedback_star_$i")
                        stars = i
                    },
                    modifier = Modifier.testTag("star_$i").semantics {
                        contentDescription = desc
                    },
                ) { Text(if (stars >= i) "★" else "☆") }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalAlignment = Alignment.Top,
        ) {
            // Dismissing leaves picks, other and stars unchanged.
            TextButton(onClick = { tap(use, "feedback_cancel"); onDismiss() }, modifier = Modifier.testTag("feedback_cancel")) { Text(stringResource(R.string.app_cancel)) }
            // Send is enabled by either part alone: with a rating of 4 and no text, it sends an
            // empty string with 4.
            Button(
                onClick = { onSend(text, stars) },
                modifier = Modifier.testTag("feedback_send"),
                enabled = text.isNotBlank() || stars > 0,
            ) { Text(stringResource(R.string.feedback_send)) }
        }
    }
}
