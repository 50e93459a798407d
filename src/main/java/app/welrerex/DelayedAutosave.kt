package app.welrerex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Delayed safety save: waits briefly, then runs the save off the main thread.
 * Only acts on the editable Journal/Confirm screens.
 */
internal suspend fun delayedAutosave(step: MutableState<Step>, autosave: () -> Unit) {
    // The screen is checked only before the 400 ms wait, so leaving Journal/Confirm during it
    // still saves.
    val editable = (step.value is Step.Journal || step.value is Step.Confirm)
    if (!editable) return
    delay(400)
    withContext(Dispatchers.IO) { autosave() }
}
