package app.welrerex

import androidx.compose.runtime.State

/** Opens the mic when [setupListen] is set. */
internal fun setupListenBlock(setupListen: Boolean, tryListenNow: State<(Boolean, Boolean) -> Unit>) {
    // Same call as on the voice step, with both flags false.
    if (setupListen) tryListenNow.value(false, false)
}
