/*
 * Shows a dropdown whose button displays the current value, or an empty label when there is none,
 * and opens a menu of items. Picking an item closes the menu and reports the item's position to
 * the caller. The open flag lives in local remembered state, so the caller only supplies the
 * value, the items and the pick handler.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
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
import app.welrerex.draft.Choices
import app.welrerex.draft.ClockPick
import app.welrerex.draft.Words

@Composable internal fun Drop(
    value: String?,
    tag: String,
    enabled: Boolean,
    items: List<Pair<String, String>>,
    onPick: (Int) -> Unit,
) {
    // Set true by the button and false by a dismiss or a pick.
    var open by remember { mutableStateOf(false) }
    Box {
        DropButton({ open = true }, Modifier.heightIn(min = Sizes.touch).testTag(tag), enabled) {
            // A null value still goes through the same work_drop format, with the empty label
            // filling the slot.
            Text(stringResource(R.string.work_drop,
                value ?: stringResource(R.string.work_drop_empty)))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each pair gives the shown line first and the test tag second; the callback gets only
            // the index, so the caller must map it back to its own list in the same order.
            items.forEachIndexed { i, (line, itemTag) ->
                DropdownMenuItem(
                    text = { Text(line, style = MaterialTheme.typography.titleMedium) },
                    onClick = { open = false; onPick(i) },
                    modifier = Modifier.heightIn(min = Sizes.touch).testTag(itemTag),
                )
            }
        }
    }
}

@Composable private fun clockText(words: Words, minutes: Int): String {
    val c = ClockPick.of(minutes)
    // Only an explicit true picks the PM label; false or null both show AM.
    val side = stringResource(if (c.pm == true) R.string.work_pm else R.string.work_am)
    // A missing hour falls back to 12 and a missing minute to 0, so 0 minutes with nothing set
    // would read as AM, 12, minute 0.
    return stringResource(R.string.work_clock, side,
        Choices.hourText(words, c.hour ?: 12),
        stringResource(R.string.work_minute, c.minute ?: 0))
}

// The button a drop opens its menu with.
@Composable private fun DropButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(onClick, modifier, enabled, content)
