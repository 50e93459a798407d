package app.welrerex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the safety save in the IO context. */
internal suspend fun autosaveOnce(autosave: () -> Unit) {
    // No screen check or delay here, unlike delayedAutosave.
    withContext(Dispatchers.IO) { autosave() }
}
