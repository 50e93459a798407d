/*
 * Draws the confirmation step of wake-word setup from a WakeSetupUi snapshot and turns its state
 * into a counter, an optional result line and one action button. It also builds the label for the
 * chosen voice. The plain tap handlers share MutableState flags with the screen: each records a
 * usage tap through UsageSink, then updates the flags or runs a callback. A rename tap either
 * saves at once or opens a question that onRenameYes or onRenameNo later closes.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.recorder.core.VoiceEntry

/**
 * A chosen id equal to this skips the choices lookup in voiceNowText and shows the device-voice
 * label. That happens only when choices is non-empty.
 */
const val VOICE_TTS = "tts"

/**
 * Shared by the action buttons below: full width, at least Sizes.tall high.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable
internal fun WakeConfirm(s: WakeSetupUi, enrolled: Int, capturing: Boolean) {
    // Nothing to confirm until enough samples are enrolled.
    if (enrolled < s.min) return
    // For example, calls = 2 with callsTarget = 3 passes (2, 3) while unconfirmed, and (3, 3) once
    // confirmed.
    Text(
        // Once confirmed the counter shows the full target.
        text = stringResource(
            R.string.wake_confirm_title,
            if (s.confirmed) s.callsTarget else s.calls,
            s.callsTarget,
        ),
        modifier = Modifier.testTag("wake_confirm_title"),
        style = MaterialTheme.typography.titleMedium,
    )
    if (s.result != null) {
        // A negative resultArg means the result string is formatted without an argument. resultBad
        // switches the colour to the error colour.
        Text(
            text = if (s.resultArg >= 0) stringResource(s.result, s.resultArg)
                else stringResource(s.result),
            modifier = Modifier.testTag("wake_result"),
            color = if (s.resultBad) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurface,
        )
    }
    // Exactly one action is shown: redo once confirmed, the confirm call while calls <
    // callsTarget, otherwise the ordinary-speech check.
    if (s.confirmed) {
        // The done message only appears when no other result is shown.
        if (s.result == null) {
            Text(
                text = stringResource(R.string.wake_confirm_done),
                modifier = Modifier.testTag("wake_confirm_done"),
            )
        }
        // Like the other two buttons, this one is disabled while capturing or while s.busy is set.
        OutlinedButton(
            onClick = s.onRedo,
            modifier = Tall.testTag("wake_confirm_redo"),
            enabled = !capturing && !s.busy,
        ) { Text(stringResource(R.string.wake_confirm_redo)) }
    } else if (s.calls < s.callsTarget) {
        // Confirmation calls still outstanding.
        Text(text = stringResource(R.string.wake_confirm_help))
        Button(
            onClick = s.onConfirm,
            modifier = Tall.testTag("wake_confirm_call"),
            enabled = !capturing && !s.busy,
        ) {
            // The capturing label can only show while the button is disabled, because busy also
            // disables it.
            Text(
                if (s.busy) stringResource(R.string.wake_capturing)
                else stringResource(R.string.wake_confirm_call),
            )
        }
    } else {
        // All confirmation calls done: offer the ordinary-speech check.
            Text(text = stringResource(R.string.wake_ordinary_help))
            Button(
                onClick = s.onOrdinary,
                modifier = Tall.testTag("wake_ordinary_start"),
                enabled = !capturing && !s.busy,
            ) {
                Text(
                    // While running, show the seconds left.
                if (s.busy) stringResource(R.string.wake_ordinary_running, s.secondsLeft)
                else stringResource(R.string.wake_ordinary_start),
            )
        }
    }
}

@Composable
internal fun voiceNowText(v: VoiceUi): String? {
    // Falls back to the default voice, then to the first one, when the chosen id is unknown.
    if (v.choices.isEmpty()) return null
    if (v.chosen == VOICE_TTS) return stringResource(R.string.wake_voice_device)
    // If chosen is unknown and defaultId matches a choice, that default is used; if neither
    // matches, the first choice is used.
    val sel = v.choices.firstOrNull { it.id == v.chosen }
        ?: v.choices.firstOrNull { it.id == v.defaultId }
        ?: v.choices.first()
    // Any gender value other than "f" gets the male label.
    val gender = stringResource(if (sel.gender == "f") R.string.wake_voice_gender_f
        else R.string.wake_voice_gender_m)
    // The default voice gets the star suffix, whether it was chosen or reached by fallback.
    return if (sel.id == v.defaultId)
        "$gender · ${ageLabel(sel.age)} · ${stringResource(R.string.wake_voice_star)}"
    else "$gender · ${ageLabel(sel.age)}"
}

@Composable
internal fun ageLabel(age: Int): String = when {
    age == 0 -> stringResource(R.string.wake_voice_age_plain)
    age == 5 -> stringResource(R.string.wake_voice_age_child)
    else -> stringResource(R.string.wake_voice_age_decade, age)
}


internal fun onWakeNameTapped(
    enrolled: Int,
    use: UsageSink,
    onName: (String) -> Unit,
    textState: MutableState<String>,
    renameAskState: MutableState<Boolean>,
) {
    // When an ask is needed, nothing is saved here. onRenameYes later saves the same textState
    // value.
    if (WakeRename.needsAsk(enrolled, textState.value)) {
        use.tap("wake_rename_ask")
        renameAskState.value = true
    } else {
        use.tap("wake_name_save")
        onName(textState.value)
    }
}


internal fun onRenameYes(
    use: UsageSink,
    onName: (String) -> Unit,
    renameAskState: MutableState<Boolean>,
    textState: MutableState<String>,
) {
    // The question is closed before the save callback runs.
    renameAskState.value = false
    use.tap("wake_rename_yes")
    onName(textState.value)
}

/** Declines the rename and closes the question. */
internal fun onRenameNo(
    use: UsageSink,
    renameAskState: MutableState<Boolean>,
) {
    renameAskState.value = false
    use.tap("wake_rename_no")
}

/** Closes the withdraw question and withdraws. */
internal fun onWithdrawYes(
    onWithdraw: () -> Unit,
    askState: MutableState<Boolean>,
) {
    // The question is closed before onWithdraw runs.
    askState.value = false
    onWithdraw()
}
