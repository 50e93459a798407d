package app.welrerex.listen

import app.welrerex.recorder.core.TemplateWakeWord
import app.welrerex.recorder.core.WakeController

/**
 * The controller is non-null, so one of the two calls always runs.
 */
internal suspend fun startTask(wake: TemplateWakeWord?, controller: WakeController) {
    // With wake templates, wait for the wake word; otherwise act as a mic tap.
    if (wake != null) controller.startWaiting() else controller.micButton()
}
