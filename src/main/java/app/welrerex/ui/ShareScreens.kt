package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import app.welrerex.R
import app.welrerex.draft.InputMode
import app.welrerex.draft.ShareTarget
import app.welrerex.record.ShareSoon

// Who to share with: a question, one chip per target, and a free-text field when "other" is picked.
// The choice is kept by target KEY (the check below asks `contains("other")`), never by label.
// `picked`/`other` are hoisted in the caller.

@Composable
fun ShareAsk(targets: List<ShareTarget>, picked: Set<String>, other: String, enabled: Boolean, onPicked: (Set<String>) -> Unit, onOther: (String) -> Unit) {
    val use = LocalUsage.current
    Text(keepAll(stringResource(R.string.share_q)), modifier = Modifier.testTag("cfb_share_q"), style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
        targets.forEach { t ->
            Chip(t.label, picked.contains(t.key), "cfb_share_${t.key}", enabled) {
                val on = t.key !in picked
                // Only the target key and its on/off state are logged, never the typed text.
                tap(use, "cfb_share", ShareSoon.toggled(t.key, on)); // key, never freeform
                onPicked(if (on) picked + t.key else picked - t.key)
            }
        }
    }
    // Unpicking "other" hides this field but leaves `other` as it is; the caller keeps the old
    // text.
    if (picked.contains("other")) {
        // While a tap block is in place the field is read-only and presses go through blockPress.
        val blocked = LocalTapBlock.current != null
        // Both the blocked-press path and typing cap the free text at 30 characters, so `other`
        // never holds more than 30 from either route.
        val source = blockPress("tap", "cfb_share", ShareSoon.toggled("other", true), { onOther(it.take(30)) })
        OutlinedTextField(value = other, onValueChange = { onOther(it.take(30)) }, modifier = Modifier.fillMaxWidth().testTag("cfb_share_other_text"), enabled = enabled, readOnly = blocked, singleLine = true, label = { Text("누구와 나눌까요?") }, interactionSource = source)
    }
}

// Opt-in share: a button opens a picker, then an explicit confirmation — nothing leaves silently.
@Composable
fun ShareButton(place: String, targets: List<ShareTarget>, enabled: Boolean = true, onSoon: (String) -> Unit) {
    if (targets.isEmpty()) return                       // nothing to share with — don't show it
    val use = LocalUsage.current
    val soonMsg = stringResource(R.string.share_soon)
    // Two states make three phases: closed, picker (open with no pick), and confirmation (open
    // with a pick).
    var open by remember { mutableStateOf(false) }
    var pick by remember { mutableStateOf<String?>(null) }   // the key the user chose
    // Disabled while a dialog is up, so a voice command can't restart the flow halfway through.
    VoiceTarget(stringResource(R.string.share_button), enabled && !open, { tap(use, "share_open", place); open = true; pick = null })
    // Voice yes and no exist only in the confirmation phase, matching the dialog's buttons.
    if (open && pick != null) {
        // When shouldSend(true) is false nothing is sent, and onSoon gets the "soon" message
        // instead.
        VoiceTarget(stringResource(R.string.share_yes)) { tap(use, "share_warn", "yes"); open = false; if (!ShareSoon.shouldSend(true)) onSoon(soonMsg) }
        VoiceTarget(stringResource(R.string.share_no)) { tap(use, "share_warn", "no"); open = false }
    }
    // Every open resets pick, so the picker always comes back instead of reusing the last
    // confirmation.
    OutlinedButton({ tap(use, "share_open", place); open = true; pick = null }, modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.tall).testTag("share_open_$place"), enabled = enabled) { Text(stringResource(R.string.share_button)) }
    // There is no confirm button because tapping a chip is the step forward; dismissing closes
    // without a pick.
    if (open && pick == null) AlertDialog(
        onDismissRequest = { tap(use, "share_cancel"); open = false },
        confirmButton = {},
        dismissButton = { TextButton({ tap(use, "share_cancel"); open = false }) { Text(stringResource(R.string.skip)) } },
        title = { Text(stringResource(R.string.share_pick)) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
                // Setting pick makes the picker's condition false and the confirmation dialog's
                // true on the next recomposition.
                targets.forEach { t -> Chip(t.label, false, "share_pick_${t.key}") { tap(use, "share_pick", ShareSoon.value(t.key)); pick = t.key } }   // key, never freeform
            }
        },
    )
    // pick is kept after close, so the dialog is also gated on open.
    pick?.let { p ->
        if (open) AlertDialog(
            onDismissRequest = { tap(use, "share_warn", "no"); open = false },
            confirmButton = { TextButton({ tap(use, "share_warn", "yes"); open = false; if (!ShareSoon.shouldSend(true)) onSoon(soonMsg) }, modifier = Modifier.testTag("share_yes")) { Text(stringResource(R.string.share_yes)) } },
            dismissButton = { TextButton({ tap(use, "share_warn", "no"); open = false }, modifier = Modifier.testTag("share_no")) { Text(stringResource(R.string.share_no)) } },
            text = { Text(stringResource(R.string.share_warn)) },
        )
    }
}

// Picker between input modes. Each choice is a VoiceTarget plus a button; the current mode is
// shown as a filled button, the others as outlined ones.
@Composable
fun InputButtons(mode: String?, enabled: Boolean = true, voiceOnly: Boolean = true, onPick: (String) -> Unit) {
    val use = LocalUsage.current
    // Mode keys to their labels.
    val labelOf = mapOf("input.voice" to R.string.input_voice, "input.keyboard" to R.string.input_keyboard, "input.both" to R.string.input_both)
    Column(modifier = Modifier.fillMaxWidth().testTag("input_buttons"), verticalArrangement = Arrangement.spacedBy(Space.x2), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.input_title), style = MaterialTheme.typography.titleMedium)
        // No mode yet: say what still has to be picked.
        if (mode == null) Text(stringResource(R.string.input_pick_first), modifier = Modifier.testTag("input_pick_first"), color = MaterialTheme.colorScheme.error)
        val choices = InputMode.choices(voiceOnly)
        choices.forEach { key ->
            val chosen = mode == key
            // getValue throws if choices() returns a key missing from labelOf.
            val label = stringResource(labelOf.getValue(key))
            // The voice target and the button share one handler, so both log and pick the same
            // way.
            val fire: () -> Unit = { tap(use, "input_pick", key); onPick(key) }
            VoiceTarget(label, enabled, fire)
            // Tag from the key, e.g. "input.keyboard" becomes "input_keyboard".
            val modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.tall).testTag("input_${key.removePrefix("input.")}")
            // Tapping the mode that is already current still logs it and calls onPick.
            if (chosen) Button(fire, modifier = modifier, enabled = enabled) { Text(label) }
            else OutlinedButton(fire, modifier = modifier, enabled = enabled) { Text(label) }
        }
    }
}

// Input bar: shows the current mode and the modes to switch to. When voice is off it says so and
// gives the reason.
//
// In voice mode a hand row replaces the switch row: "both", plus sound-on and standby-release
// when those flags are set. They use their own callbacks, not onSwitch.
@Composable
fun InputSwitchBar(mode: String?, why: String?, soundOff: Boolean = false, standby: Boolean = false, onSound: () -> Unit = {}, onRelease: () -> Unit = {}, voiceOnly: Boolean = true, onSwitch: (String) -> Unit) {       // `why` = why voice is off, or null.
    val targets = InputMode.switchTargets(mode, voiceOnly)
    // No switch targets hides the whole bar, including the voice-mode hand row and the voice-off
    // note.
    if (targets.isEmpty()) return
    val voice = mode == "input.voice"
    val use = LocalUsage.current
    // Error colours only for voice mode with a reason; `why` is ignored in any other mode.
    Surface(modifier = Modifier.fillMaxWidth().testTag("input_bar"), color = if (voice && why != null) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.padding(horizontal = Space.x4, vertical = Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2), horizontalAlignment = Alignment.Start) {
            when {
                voice && why != null -> {
                    Text(stringResource(R.string.voice_off_note), modifier = Modifier.testTag("voice_off"))
                    // The reason is filled into the {why} placeholder; unknown reasons fall back to "listen off".
                    Text(stringResource(R.string.voice_off_why, stringResource(when (why) {
                        "mic_denied" -> R.string.voice_off_mic_denied
                        "no_recognizer" -> R.string.voice_off_no_recognizer
                        "noti_denied" -> R.string.voice_off_noti_denied
                        "mic_error" -> R.string.voice_off_mic_error
                        else -> R.string.voice_off_listen_off
                    })), modifier = Modifier.testTag("voice_off_why"), style = MaterialTheme.typography.bodySmall)
                }
                else -> Text(stringResource(if (mode == "input.voice") R.string.input_now_voice else R.string.input_now_keyboard), modifier = Modifier.testTag("input_now"), style = MaterialTheme.typography.bodySmall)
            }
            // Taps in the rows below are marked free via LocalTapFree.
            CompositionLocalProvider(LocalTapFree provides true) {
            // In voice mode the row is fixed; targets only decide whether the bar shows at all.
            if (voice) {
                Row(modifier = Modifier.fillMaxWidth().testTag("hand_bar"), horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalAlignment = Alignment.Top) {
                    // Equal weights split the row among one to three buttons, e.g. three buttons
                    // get a third each.
                    val equalPart = Modifier.weight(1f).heightIn(min = Sizes.tall)
                    OutlinedButton({ tap(use, "hand_bar", "both"); onSwitch("input.both") }, modifier = equalPart.testTag("switch_both")) { Text(keepAll(stringResource(R.string.hand_both)), textAlign = TextAlign.Center) }
                    if (soundOff) Button({ tap(use, "hand_bar", "sound"); onSound() }, modifier = equalPart.testTag("hand_sound")) { Text(keepAll(stringResource(R.string.sound_on)), textAlign = TextAlign.Center) }
                    if (standby) Button({ tap(use, "hand_bar", "standby"); onRelease() }, modifier = equalPart.testTag("hand_release")) { Text(keepAll(stringResource(R.string.standby_release)), textAlign = TextAlign.Center) }
                }
            } else Row(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalAlignment = Alignment.Top) {
                targets.forEach { key ->
                    OutlinedButton({ onSwitch(key) }, modifier = Modifier.heightIn(min = Sizes.touch).testTag("switch_${key.removePrefix("input.")}")) {
                        // Any target other than "input.both" is labelled as the switch to voice.
                        Text(stringResource(if (key == "input.both") R.string.input_switch_both else R.string.input_switch_voice))
                    }
                }
            }
            }
        }
    }
}
