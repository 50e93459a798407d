package app.welrerex.listen

import app.welrerex.recorder.core.WakeController

/** Stops the given wake controller, if any. */
internal suspend fun stopWake(controller: WakeController?) { controller?.stop() }
