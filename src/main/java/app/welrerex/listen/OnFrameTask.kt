package app.welrerex.listen

import android.util.Log

import app.welrerex.BuildConfig

internal suspend fun onFrameTask(frame: ShortArray) {
    val engine = Listener.wakeEngine
    // Compared after accept: a changed count means this frame produced a score; zero when there is
    // no engine.
    val scoredBefore = engine?.scored ?: 0
    Listener.controller?.accept(frame)
    // debug trace of near-miss wake scores, only when this frame produced a new score
    if (BuildConfig.DEBUG) engine?.let { w ->
        if (w.scored != scoredBefore && w.lastDistance.isFinite() && w.lastDistance < w.threshold + 8f) {
            // Logged when under threshold plus 8; at or below threshold is marked a hit.
            Log.i(
                "WelrerexListen",
                "wake dist ${"%.2f".format(w.lastDistance)} / thr ${"%.2f".format(w.threshold)}" +
                    if (w.lastDistance <= w.threshold) " · hit" else "",
            )
        }
    }
}
