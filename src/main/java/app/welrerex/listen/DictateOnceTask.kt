package app.welrerex.listen

import android.os.Handler
import android.util.Log

import app.welrerex.recorder.android.MicHandoffStt
import app.welrerex.recorder.core.SttResult

/**
 * One bounded dictation: a single transcript, then the mic is freed. The mic
 * hooks are released only if they are still the current ones, so a newer
 * session's mic is not torn down.
 */
internal suspend fun dictateOnceTask(
    hooks: Pair<() -> Unit, () -> Unit>?,
    main: Handler,
    onText: (String?) -> Unit,
) {
    // A thrown error becomes null here, so the mic is still released and onText is still called.
    val result = runCatching {
        MicHandoffStt(Listener.app).listenOnce(
            2000,
            30_000L,
        )
    }.getOrNull()
    if (hooks != null && Listener.micHooks === hooks) hooks.second()
    // Any result other than Text, including a failure, reaches onText as null.
    val text = (result as? SttResult.Text)?.text
    Log.i("WelrerexListen", "dictate · ${if (text != null) "${text.length} chars" else "none"}")
    main.post { onText(text) }
}
