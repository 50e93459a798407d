package app.welrerex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private val Tall = Modifier
    .fillMaxWidth()
    .heightIn(min = Sizes.tall)

/**
 * Composable because filterChipColors reads the theme; only the selected state is overridden, so
 * other states keep the defaults.
 */
@Composable
fun greenChip(): SelectableChipColors =
    FilterChipDefaults.filterChipColors(
        selectedContainerColor = Palette.picked,
        selectedLabelColor = Palette.onPicked,
        selectedLeadingIconColor = Palette.onPicked,
    )

/** A chip in the [greenChip] colors. With [voice] set, [text] is registered as a [VoiceTarget].
 *  While a tap block is active, a tap is reported to it (with [ev] as the item) instead of
 *  running [onClick]. */
@Composable
fun Chip(text: String, on: Boolean, tag: String, enabled: Boolean = true,
         ev: Pair<String, String>? = null, voice: Boolean = true, onClick: () -> Unit) {
    // Read once per composition; the click lambda below uses this captured value.
    val block = LocalTapBlock.current
    // Receives [onClick] directly, not the tap-block check below.
    if (voice) VoiceTarget(text, enabled, onClick)
    // With no [ev], hit gets a null kind, first and second.
    FilterChip(
        selected = on,
        onClick = { if (block != null) block.hit(if (ev != null) "item_set" else null, ev?.first, ev?.second) else onClick() },
        label = { Text(text) },
        modifier = Modifier.heightIn(min = Sizes.touch).testTag(tag),
        enabled = enabled,
        colors = greenChip(),
    )
}
