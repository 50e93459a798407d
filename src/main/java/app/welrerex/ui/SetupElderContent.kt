/*
 * Renders the elder setup body: base chips with an Other option and its text field, medication
 * row-count chips, an optional current-voice line, optional text-size chips, and two confirm
 * paths. It holds no state of its own. The caller passes the current values and setters, and each
 * base or medication chip logs a tap before calling its setter. Both confirm paths build an
 * ElderSetup from base, baseOther and med, clean it with SetupRules against the book, log the
 * source, and pass the result to onDone.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceKeys
import app.welrerex.draft.ElderSetup
import app.welrerex.draft.SetupMeal
import app.welrerex.draft.SetupMedication
import app.welrerex.draft.SetupRules
import app.welrerex.draft.Words
import app.welrerex.record.TapKeys

/**
 * A null voiceNow or textStep hides that section. m supplies the base labels and default, and d
 * supplies the count choices and default count.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SetupElderContent(
    gap: Arrangement.HorizontalOrVertical, w: Words, m: SetupMeal, medLabel: String, d: SetupMedication,
    voiceNow: String?, textStep: Int?, use: UsageSink, onDone: (ElderSetup) -> Unit, book: ChoiceBook,
    base: String, setBase: (String) -> Unit, baseOther: String, setBaseOther: (String) -> Unit,
    med: Int, setMed: (Int) -> Unit, onTextStep: (Int) -> Unit,
) {
    // The body of the elder setup page (SetupElderScreen): the fields live in the page and change
    // only through the setters.
    Column(
        verticalArrangement = gap,
    ) {
        Text(stringResource(R.string.setup_base), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
            // Selection compares base with the label text, but the log records the key that
            // ChoiceKeys.key derives from m.keys and the label.
            m.bases.forEach { x -> Chip(x, base == x, "base_${x}") { use.tap("elder_pick_setup", TapKeys.base(ChoiceKeys.key(m.keys, x, w))); setBase(x) } }
            // The log uses the fixed key "other" instead of the localized chip label.
            Chip(w.other, base == w.other, "base_other") { use.tap("elder_pick_setup", TapKeys.base("other")); setBase(w.other) }
        }
        // The field shows only while the Other chip is picked, but its text stays in state when
        // hidden.
        if (base == w.other)
            // Every edit is cut to its first 20 characters, so pasting 25 characters stores only
            // the first 20.
            OutlinedTextField(
                value = baseOther,
                onValueChange = { setBaseOther(it.take(20)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("base_other_text"),
                label = { Text(stringResource(R.string.setup_other)) },
                singleLine = true,
            )
        // This line only names m.base as the default. It selects nothing, so base keeps whatever
        // the caller passed.
        Text(stringResource(R.string.setup_default, m.base), modifier = Modifier.testTag("base_default"), style = MaterialTheme.typography.bodyMedium)
        Text(medLabel, style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
            // Each count n is selected when med equals n, and its tap is logged as TapKeys.med(n)
            // before setMed(n).
            d.counts.forEach { n -> Chip(stringResource(R.string.setup_med_rows, n), med == n, "setup_med_${n}") { use.tap("elder_pick_setup", TapKeys.med(n)); setMed(n) } }
        }
        // The default count is formatted with the same setup_med_rows string as the chips.
        Text(stringResource(R.string.setup_default, stringResource(R.string.setup_med_rows, d.count)), modifier = Modifier.testTag("med_default"), style = MaterialTheme.typography.bodyMedium)
        if (voiceNow != null) {
            Text(stringResource(R.string.wake_voice_title), style = MaterialTheme.typography.titleMedium)
            Text(keepAll(stringResource(R.string.wake_voice_now, voiceNow)), modifier = Modifier.testTag("setup_voice"))
        }
        if (textStep != null) {
            // Pick the text-size step up front.
            Text(stringResource(R.string.setup_text), style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = gap, verticalArrangement = gap) {
                // The list index is the step, so the four strings stand for steps 0 to 3. Unlike
                // the other chips, these log no tap and only call onTextStep.
                listOf(R.string.setup_text_0, R.string.setup_text_1, R.string.setup_text_2, R.string.setup_text_3).forEachIndexed { i, res ->
                    Chip(stringResource(res), textStep == i, "text_step_$i") { onTextStep(i) }
                }
            }
            // The default names step 1's label whatever textStep currently is.
            Text(stringResource(R.string.setup_default, stringResource(R.string.setup_text_1)), modifier = Modifier.testTag("text_default"), style = MaterialTheme.typography.bodyMedium)
        }
        // The voice path and the button run the same steps and differ only in the logged value,
        // voice or tap. Cleaning happens before logging, so onDone always receives the cleaned
        // setup.
        VoiceTarget(stringResource(R.string.wake_done), true) {
            // SetupRules.clean keeps the typed text only under the Other chip.
            val bk = SetupRules.clean(book, ElderSetup(base, baseOther, med))
            use.tap("elder_setup_done", TapKeys.value("voice"))
            onDone(bk)
        }
        // The button sets no enabled condition, so it can be pressed in any state.
        Button(onClick = {
            val bk = SetupRules.clean(book, ElderSetup(base, baseOther, med))
            use.tap("elder_setup_done", TapKeys.value("tap"))
            onDone(bk)
        }, modifier = TallS.testTag("setup_done")) { Text(stringResource(R.string.wake_done)) }
    }
}

/**
 * Shared by the done button so it fills the width and is at least Sizes.tall high.
 */
private val TallS = Modifier
    .fillMaxWidth()
    .heightIn(min = Sizes.tall)
