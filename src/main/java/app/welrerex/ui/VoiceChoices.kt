package app.welrerex.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import app.welrerex.record.TapKeys
import app.welrerex.recorder.core.VoiceEntry

// Gender tap in the voice picker: log it, then switch the listed voices.
private fun pickVoiceGender(use: UsageSink, g: String, gender: MutableState<String>) {
    use.tap("voice_gender", TapKeys.value(g))
    gender.value = g
}

// Voices of the chosen gender, one radio row each; the default voice is starred.
// With device set, no row is marked as chosen.
@Composable
private fun FlowRowScope.VoiceChoices(v: VoiceUi, device: Boolean, use: UsageSink, gender: MutableState<String>) {
    // Reading gender.value here lists the rows again when pickVoiceGender changes it. A gender
    // with no voices shows no rows.
    v.choices.filter { it.gender == gender.value }.forEach { e ->
        val on = !device && e.id == v.chosen
        Row(
            Modifier
                .selectable(on, role = Role.RadioButton, onClick = { pickVoice(use, e, v) })
                .heightIn(min = Sizes.touch)
                .testTag("voice_" + e.id),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the Row's selectable takes the tap: the whole row, at least
            // Sizes.touch high, is the target, and the button adds no second click handler.
            RadioButton(on, null)
            // The star marks the default voice even when device is set.
            Text(ageLabel(e.age) + (if (e.id == v.defaultId) " \u2b50" else ""))
        }
    }
}

// Voice tap: log it, then hand the id to the picker's owner.
private fun pickVoice(use: UsageSink, e: VoiceEntry, v: VoiceUi) {
    use.tap("voice_pick", TapKeys.value(e.id))
    v.onVoice(e.id)
}
