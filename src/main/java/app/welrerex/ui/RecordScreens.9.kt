package app.welrerex.ui

import app.welrerex.draft.SummaryLine

/** Runs the pending tap block if there is one, otherwise jumps to the summary line's key. */
private fun confirmScreenJump(block: TapBlock?, onJump: (String) -> Unit, l: SummaryLine) {
    if (block != null) block.hit(null, null, null) else onJump(l.key)
}

/**
 * The cast to T is erased at runtime, so thrown propagates unchanged.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing = throw thrown as T
