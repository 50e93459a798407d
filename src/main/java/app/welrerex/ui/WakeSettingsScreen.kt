/*
 * Renders the wake-word settings page inside Page: a name field, a status line, and capture,
 * clear, done and optional withdraw buttons. Only the typed text and a rename flag live here as
 * local state. Every other value arrives as a parameter, and every action goes out through a
 * callback, so the caller owns enrollment, mode and name validation.
 */
package app.welrerex.ui

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.recorder.core.ResponseMode

@Composable
fun WakeSettingsScreen(
    name: String,
    nameError: String?,
    mode: ResponseMode,
    enrolled: Int,
    target: Int,
    capturing: Boolean,
    lost: Boolean,
    onName: (String) -> Unit,
    onMode: (ResponseMode) -> Unit,
    onCapture: () -> Unit,
    onClear: () -> Unit,
    onDone: () -> Unit,
    voice: VoiceUi = VoiceUi(),
    onWithdraw: (() -> Unit)? = null,
    setup: WakeSetupUi = WakeSetupUi(),
    doneEnabled: Boolean = true
) {
    // The text is seeded from name only on first composition; because remember has no key, a later
    // change to name does not replace what the user typed.
    var text by remember {
        mutableStateOf(
            name
        )
    }
    var renameAsk by remember { mutableStateOf(false) }
    val use = LocalUsage.current
    Page(stringResource(R.string.wake_title)) {
        // Each keystroke updates the local text, forwards it to onName and logs a usage event.
        // Null and empty nameError both mean no error; any other value turns on the error state
        // and shows that message in red instead of the help text.
        TextField(
            value = text,
            onValueChange = {
                text = it
                onName(it)
                use.uiEvent("wake_name_input")
            },
            label = { Text(stringResource(R.string.wake_name_label)) },
            isError = !nameError.isNullOrEmpty(),
            supportingText = {
                val fix = if (nameError.isNullOrEmpty()) stringResource(R.string.wake_name_help) else nameError
                Text(
                    fix,
                    color = if (!nameError.isNullOrEmpty()) Color(
                        0xFFB00020
                    ) else androidx.compose.material3.LocalContentColor.current
                )
            }
        )
        Text(wakeStatusLine(renameAsk, capturing, enrolled))
        // Capture stays disabled while the name has an error. The VOICE mode gets the voice
        // capture label, and every other mode gets the setup label.
        Button(onClick = onCapture, enabled = nameError.isNullOrEmpty()) {
            Text(
                stringResource(
                    if (mode ==
                        ResponseMode.VOICE
                    ) {
                        R.string.wake_capture_voice
                    } else {
                        R.string.wake_setup_use
                    }
                )
            )
        }
        TextButton(onClick = onClear) { Text(stringResource(R.string.wake_clear)) }
        // The caller decides whether Done is enabled; it defaults to enabled.
        TextButton(onClick = onDone, enabled = doneEnabled) {
            Text(stringResource(R.string.action_done))
        }
        // Withdraw appears only when a handler is passed and at least one take exists, so enrolled
        // = 0 hides it.
        if (onWithdraw != null &&
            (
                enrolled >
                    0
                )
        ) {
            TextButton(onClick = onWithdraw) {
                Text(
                    stringResource(R.string.wake_withdraw_action),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

// Status line under the name field: pending rename, recording, or the number of takes.
@Composable
private fun wakeStatusLine(renameAsk: Boolean, capturing: Boolean, enrolled: Int): String {
    val line: String
    // A pending rename wins over recording, which wins over the count: capturing with enrolled = 3
    // shows the recording text, not the number of takes.
    if (renameAsk) {
        line = stringResource(R.string.wake_rename_pending)
    } else if (capturing) {
        line = stringResource(R.string.action_recording)
    } else {
        // enrolled both picks the plural form and fills the number into the text.
        line = pluralStringResource(R.plurals.wake_takes, enrolled, enrolled)
    }
    return line
}
