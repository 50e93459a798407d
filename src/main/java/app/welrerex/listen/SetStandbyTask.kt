/*
 * Sets standby on the given controller; a null controller is ignored.
 */
package app.welrerex.listen

import app.welrerex.recorder.core.WakeController

internal suspend fun setStandbyTask(controller: WakeController?, on: Boolean) {
    controller?.standby = on
}
