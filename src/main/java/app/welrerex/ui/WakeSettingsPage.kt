/*
 * Builds the wake-word settings screen in Compose. The public page remembers the typed name and
 * the pending rename question, reads the usage sink from the composition, and passes these with
 * its own parameters to the private content function inside a titled Page. The content draws the
 * controls and routes taps either to the caller's callbacks or to the name, rename and withdraw
 * handlers, giving those handlers the state holders they may change. Editing the name field clears
 * any pending rename question, and consent withdrawal keeps its own two-step confirmation state.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.welrerex.R
import app.welrerex.recorder.core.ResponseMode
import app.welrerex.recorder.core.WakeName

// Full-width modifier with the tall minimum height shared by the main buttons.
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/**
 * Content of the wake-word settings screen: name entry with rename confirmation, reply mode
 * choice, voice and read rate, enrolment status and actions, notes, and consent withdrawal.
 */
@Composable
private fun WakeSettingsContent(
    nameError: String?,
    name: String,
    enrolled: Int,
    use: UsageSink,
    onName: (String) -> Unit,
    voice: VoiceUi,
    target: Int,
    lost: Boolean,
    setup: WakeSetupUi,
    capturing: Boolean,
    onCapture: () -> Unit,
    onClear: () -> Unit,
    onDone: () -> Unit,
    doneEnabled: Boolean,
    onWithdraw: (() -> Unit)?,
    text: MutableState<String>,
    renameAsk: MutableState<Boolean>,
    mode: ResponseMode,
    onMode: (ResponseMode) -> Unit,
) {
    Text(
        keepAll(stringResource(R.string.wake_name_tip)),
        Modifier.testTag("wake_name_tip"),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
    )
    // The field shows the page's typed text, not the saved name, so an unsaved edit survives
    // recomposition until it is saved or the page leaves composition.
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            // The wake name is kept to at most six characters; editing cancels a pending rename question.
            text.value = it.take(WakeName.MAX_LEN)
            renameAsk.value = false
        },
        modifier = Modifier.fillMaxWidth().testTag("wake_name"),
        label = { Text(stringResource(R.string.wake_name_label)) },
        singleLine = true,
    )
    // Any validation message comes from the caller; it is not produced from the typed text here.
    if (nameError != null) {
        Text(nameError, color = MaterialTheme.colorScheme.error)
    }
    // Save is enabled only when the typed text differs from the saved name and no rename question
    // is open. For example, with name "Ada", typing "Ada" keeps it disabled and typing "Ava"
    // enables it. The handler receives the enrolled count along with both state holders.
    OutlinedButton(
        onClick = { onWakeNameTapped(enrolled, use, onName, text, renameAsk) },
        modifier = Tall.testTag("wake_name_save"),
        enabled = text.value != name && !renameAsk.value,
    ) { Text(stringResource(R.string.wake_name_save)) }
    // The rename question appears only while renameAsk is true. The text field resets renameAsk on
    // every edit. The assertive live region makes accessibility services announce the question as
    // soon as it appears.
    if (renameAsk.value) {
        Text(
            keepAll(stringResource(R.string.wake_rename_ask)),
            Modifier.testTag("wake_rename_ask").semantics { liveRegion = LiveRegionMode.Assertive },
            style = MaterialTheme.typography.titleMedium,
        )
        // Both answer buttons have weight 1, so they split the row width evenly, and each keeps
        // the tall minimum height.
        Row(horizontalArrangement = Arrangement.spacedBy(Space.x3)) {
            Button(
                onClick = { onRenameYes(use, onName, renameAsk, text) },
                modifier = Modifier.weight(1f).heightIn(min = Sizes.tall).testTag("wake_rename_yes"),
            ) { Text(stringResource(R.string.wake_rename_yes)) }
            OutlinedButton(
                onClick = { onRenameNo(use, renameAsk) },
                modifier = Modifier.weight(1f).heightIn(min = Sizes.tall).testTag("wake_rename_no"),
            ) { Text(stringResource(R.string.wake_rename_no)) }
        }
    }
    Text(stringResource(R.string.wake_reply), style = MaterialTheme.typography.titleMedium)
    // The group together with each row's selectable modifier and RadioButton role lets
    // accessibility services treat the four rows as one single-choice set.
    Column(Modifier.selectableGroup()) {
        // The test tag uses the enum constant's name, so the voice option is tagged
        // "wake_mode_VOICE".
        for ((option, label) in listOf(
            ResponseMode.DING_AND_SCREEN to R.string.wake_reply_ding,
            ResponseMode.VOICE to R.string.wake_reply_voice,
            ResponseMode.SCREEN_ONLY to R.string.wake_reply_screen,
            ResponseMode.SILENT to R.string.wake_reply_silent,
        )) {
            // The whole row is the touch target and reports the selection through onMode. The
            // chosen mode is not stored here, so the highlight moves only when the caller passes a
            // new mode back.
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = mode == option, role = Role.RadioButton, onClick = { onMode(option) })
                    .heightIn(min = Sizes.touch)
                    .testTag("wake_mode_" + option.name),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onClick leaves the radio button as a visual indicator, so a tap is
                // handled once, by the row.
                RadioButton(selected = mode == option, onClick = null)
                Text(stringResource(label))
            }
        }
    }
    VoicePicker(voice)
    ReadRatePicker(voice.rate, voice.onRate)
    // The title is formatted with the enrolled and target counts, for example 2 and 5.
    Text(
        stringResource(R.string.wake_enroll_title, enrolled, target),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(stringResource(R.string.wake_enroll_help))
    if (lost) {
        Text(
            stringResource(R.string.wake_enroll_lost),
            Modifier.testTag("wake_lost"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The setup issue is a string resource id and is shown only when it is present.
    if (setup.issue != null) {
        Text(
            stringResource(setup.issue),
            Modifier.testTag("wake_issue"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Capture is enabled only when no capture is running, setup is not busy and enrolled is below
    // target. With enrolled 5 and target 5 it is disabled. While capturing, the label switches to
    // the capturing text.
    Button(
        onClick = onCapture,
        modifier = Tall.testTag("wake_capture"),
        enabled = !capturing && !setup.busy && enrolled < target,
    ) {
        Text(stringResource(if (capturing) R.string.wake_capturing else R.string.wake_capture))
    }
    // Clear uses the same capture and busy guards but needs at least one enrolled sample.
    OutlinedButton(
        onClick = onClear,
        modifier = Tall,
        enabled = !capturing && !setup.busy && enrolled > 0,
    ) { Text(stringResource(R.string.wake_clear)) }
    WakeConfirm(setup, enrolled, capturing)
    Text(stringResource(R.string.wake_note_others))
    Text(stringResource(R.string.wake_note_gaps))
    Text(stringResource(R.string.wake_note_other_apps))
    Text(stringResource(R.string.wake_note_battery))
    // Whether Done is enabled is decided entirely by the caller and defaults to true.
    Button(
        onClick = onDone,
        modifier = Tall.testTag("wake_done"),
        enabled = doneEnabled,
    ) { Text(stringResource(R.string.wake_done)) }
    // The withdraw section appears only when a callback is supplied; the default of null hides it.
    // Its ask state is remembered inside this branch, so it starts again at false whenever the
    // section re-enters composition.
    if (onWithdraw != null) {
        val ask = remember { mutableStateOf(false) }
        if (!ask.value) {
            TextButton(
                onClick = {
                    use.tap("consent_withdraw_ask")
                    ask.value = true
                },
                modifier = Modifier.testTag("consent_withdraw"),
            ) { Text(stringResource(R.string.consent_withdraw)) }
        } else {
            // Asking replaces the withdraw link with the question and the no and yes buttons. "No"
            // logs a usage tap and restores the link.
            Text(stringResource(R.string.consent_withdraw_ask), Modifier.testTag("consent_withdraw_ask"))
            Row {
                OutlinedButton(
                    onClick = {
                        use.tap("consent_withdraw_no")
                        ask.value = false
                    },
                    modifier = Modifier.testTag("consent_withdraw_no"),
                ) { Text(stringResource(R.string.consent_withdraw_no)) }
                // The handler receives the ask state as well as the withdraw callback.
                Button(
                    onClick = { onWithdrawYes(onWithdraw, ask) },
                    modifier = Modifier.testTag("consent_withdraw_yes"),
                ) { Text(stringResource(R.string.consent_withdraw_yes)) }
            }
        }
    }
}

/**
 * The wake-word settings page: [WakeSettingsContent] under the wake title. The typed name and the
 * rename question are held here; the name field starts from [name].
 */
@Composable
fun WakeSettingsPage(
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
    doneEnabled: Boolean = true,
) {
    // remember captures name only on first composition, so a later change to name does not reset
    // text. The save button compares text against the current name instead.
    val text = remember { mutableStateOf(name) }
    val renameAsk = remember { mutableStateOf(false) }
    // The usage sink is read once here and passed down, so the content and handlers log through
    // the same sink.
    val use = LocalUsage.current
    Page(stringResource(R.string.wake_title)) {
        WakeSettingsContent(
            nameError, name, enrolled, use, onName, voice, target, lost, setup, capturing,
            onCapture, onClear, onDone, doneEnabled, onWithdraw, text, renameAsk, mode, onMode,
        )
    }
}
