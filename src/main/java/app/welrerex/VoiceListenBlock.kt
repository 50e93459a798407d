package app.welrerex

import androidx.compose.runtime.State

import app.welrerex.draft.InputMode

/** On the voice step, opens the mic when the current input mode allows it. */
internal fun voiceListenBlock(
    voiceStep: Boolean,
    inputNow: String,
    tryListenNow: State<(Boolean, Boolean) -> Unit>,
) {
    // Reads the current lambda from tryListenNow at call time; both flags are false.
    if (voiceStep && InputMode.micOn(inputNow)) tryListenNow.value(false, false)
}
