package app.welrerex.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Mic button that hands the field to the current other-say handler; hidden when there is
// no handler or while taps are blocked.
@Composable
fun OtherMic(item: String, value: String, tag: String, set: (String) -> Unit){
	// Returning early emits nothing, so the button is absent rather than disabled.
	val say = LocalOtherSay.current ?:
		return
	if(LocalTapBlock.current != null){
		return
	}
	// Read here because composition locals can't be accessed inside onClick, which runs outside
	// composition.
	val use = LocalUsage.current
	OutlinedButton(
		onClick = {
			tap(use, "other_say")
			say.ask(item, value, set)
		},
		modifier = Modifier.heightIn(min = Sizes.touch).testTag(tag),
	) {
		Icon(Icons.Filled.Mic, null, Modifier.size(Sizes.iconSize))
	}
}
