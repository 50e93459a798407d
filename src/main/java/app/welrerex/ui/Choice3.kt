/*
 * Draws a three-option question whose selection is held by the caller. The option equal to `value`
 * shows as selected, and a click logs a tap before passing the chosen key to `onPick`, so the row
 * only changes when the caller passes back a new value.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.welrerex.R
import app.welrerex.record.TapKeys

/**
 * Shows a question with a row of yes / so / no radio options; picking one records a tap
 * and reports the chosen value.
 */
@Composable
internal fun Choice3(q: String, value: String, tag: String, onPick: (String) -> Unit) {
    Text(q, style = MaterialTheme.typography.titleMedium)
    val use = LocalUsage.current
    Row(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(Space.x2)) {
        // The key is what gets compared, logged, passed to onPick and used in the test tag, so tag
        // "q1" with "so" gives "q1_so". A value that matches no key leaves all three options
        // unselected.
        listOf("yes" to R.string.survey_yes, "so" to R.string.survey_so, "no" to R.string.survey_no).forEach { (s, id) ->
            Row(
                Modifier.selectable(selected = value == s, onClick = { use.tap("survey_pick", TapKeys.survey(tag, s)); onPick(s) }, role = Role.RadioButton).testTag("${tag}_$s").heightIn(min = Sizes.touch),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The onClick is null so that only the selectable row handles clicks, which logs
                // each tap once.
                RadioButton(selected = value == s, onClick = null)
                Text(stringResource(id))
            }
        }
    }
}
