package app.welrerex.listen

import app.welrerex.recorder.core.WakeController

private suspend fun setStandbyTask(controller: WakeController?, on: Boolean) {
    // A null controller leaves standby unchanged.
    controller?.setStandby(on)
}
