/*
 * Draws the wake-voice settings block from one VoiceUi value, and only local state is the gender
 * that filters which voice chips appear. Every choice goes back through VoiceUi callbacks: onVoice
 * for the selection, onPreview for playback and onVibrate for the toggle. Each tap is also logged
 * through tap with the usage object read from LocalUsage. The id "tts" stands for the device
 * voice, and while it is chosen no gender radio or voice chip shows as selected.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.welrerex.R
import app.welrerex.record.TapKeys

/**
 * Shared modifier giving full width and a minimum height of Sizes.tall; the Listen button uses it.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

// Wake voice picker: gender radios, the chosen gender's voices as chips, the device voice,
// a "Listen" button and the vibrate toggle. The selection comes in as `v.chosen` and is
// changed through `v.onVoice`.
@Composable
fun VoicePicker(v: VoiceUi) {
    // Renders nothing when there are no voices, which also keeps first() below from throwing on an
    // empty list.
    if (v.choices.isEmpty()) return
    val device = v.chosen == "tts"
    // Falls back from the chosen id to defaultId, then to the first entry. In device mode "tts"
    // usually matches no entry, so current becomes the default voice and the radios start at its
    // gender.
    val current = v.choices.firstOrNull { it.id == v.chosen }
        ?: v.choices.firstOrNull { it.id == v.defaultId }
        ?: v.choices.first()
    // Gender shown by the radios; starts at the current voice's gender and is reset whenever
    // the chosen voice changes.
    val genderState = remember(v.chosen) { mutableStateOf(current.gender) }
    // Read here in composable scope because the click lambdas below are not composable and cannot
    // read a CompositionLocal.
    val usage = LocalUsage.current
    // Title and help text above the gender control.
    Text(stringResource(R.string.wake_voice_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.wake_voice_help))
    Row(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(Space.x2),
        verticalAlignment = Alignment.Top,
    ) {
        // Radios always appear in the order f, then m, and a gender with no voices in choices gets
        // no radio at all.
        listOf("f" to R.string.wake_voice_gender_f, "m" to R.string.wake_voice_gender_m)
            .forEach { (g, label) ->
                if (v.choices.none { it.gender == g }) return@forEach
                val sel = !device && genderState.value == g
                // A gender tap only changes the local filter state and does not call onVoice, so
                // the chosen voice stays the same until a chip is picked.
                Row(
                    Modifier
                        .selectable(
                            selected = sel,
                            role = Role.RadioButton,
                            onClick = {
                                tap(usage, "voice_gender", TapKeys.value(g))
                                genderState.value = g
                            }
                        )
                        .heightIn(min = Sizes.touch)
                        .testTag("voice_gender_$g"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the enclosing selectable Row handles the tap; the
                    // same pattern is used for every control below.
                    RadioButton(selected = sel, onClick = null)
                    Text(stringResource(label))
                }
            }
    }
    FlowRow(
        Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(Space.x1),
    ) {
        // Only the chosen gender's voices.
        v.choices.asSequence()
            .filter { it.gender == genderState.value }
            .forEach { c ->
                val sel = !device && c.id == v.chosen
                // Picking a chip both selects the voice and plays it at once.
                Row(
                    Modifier
                        .selectable(
                            selected = sel,
                            role = Role.RadioButton,
                            onClick = { tap(usage, "voice_pick", TapKeys.value(c.id)); v.onVoice(c.id); v.onPreview(c.id) }
                        )
                        .heightIn(min = Sizes.touch)
                        .testTag("voice_${c.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = sel, onClick = null)
                    Text(c.label)
                }
            }
    }
    // Unlike the chips, choosing the device voice does not start a preview.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected = device,
                role = Role.RadioButton,
                onClick = { tap(usage, "voice_pick", TapKeys.value("tts")); v.onVoice("tts") }
            )
            .heightIn(min = Sizes.touch)
            .testTag("voice_tts"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = device, onClick = null)
        Text(stringResource(R.string.wake_voice_device))
    }
    // Which voice is currently in use.
    val now = voiceNowText(v)
    // A null result from voiceNowText is passed as an empty format argument.
    Text(stringResource(R.string.wake_voice_now, now ?: ""), modifier = Modifier.testTag("voice_now"))
    // Previews "tts" in device mode. Otherwise it previews current, which may be the fallback
    // voice rather than v.chosen.
    val preId = if (device) "tts" else current.id
    // Disabled for as long as v.previewing is true.
    OutlinedButton(
        { tap(usage, "voice_listen"); v.onPreview(preId) },
        Tall.testTag("voice_listen"),
        enabled = !v.previewing,
        content = { Text(stringResource(R.string.wake_voice_listen)) },
    )
    // The warning depends only on ttsMissing and shows whether or not the device voice is
    // selected.
    if (v.ttsMissing) {
        Text(
            stringResource(R.string.wake_voice_no_tts),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("voice_no_tts"),
        )
    }
    // The whole row toggles vibrate and logs the new on/off value before calling onVibrate.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(
                value = v.vibrate,
                onValueChange = { on -> tap(usage, "voice_vibrate", TapKeys.onOff(on)); v.onVibrate(on) },
                role = Role.Checkbox
            )
            .heightIn(min = Sizes.touch)
            .testTag("voice_vibrate"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = v.vibrate, onCheckedChange = null)
        Text(stringResource(R.string.wake_vibrate))
    }
}
