/*
 * Runs one pass of the device recognizer and maps its result onto the app's SttResult. It checks
 * the record permission first, then pauses the always-on mic through Listener.micHooks while
 * listening.
 */
package app.welrerex.stt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import app.welrerex.listen.Listener
import app.welrerex.recorder.android.MicHandoffStt
import app.welrerex.recorder.core.SttFailure
import app.welrerex.recorder.core.SttResult as DeviceResult

/** 기기 음성 인식기로 한 번 받아쓴다(2초 조용하면 끝, 길어야 30초). */
class DeviceStt(private val context: Context) : SpeechToText {
    override suspend fun listenOnce(): SttResult {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return SttResult.PermissionDenied
        }
        val startedAt = System.currentTimeMillis()
        // The always-on mic steps aside meanwhile, as for a dictation.
        val hooks = Listener.micHooks
        hooks?.first?.invoke()
        val r = try {
            MicHandoffStt(context).listenOnce(2000, 30_000L)
        } finally {
            // The mic is handed back even if listening throws, but only while the hooks taken at
            // the start are still the current ones.
            if (hooks != null && Listener.micHooks === hooks) hooks.second()
        }
        return when (r) {
            is DeviceResult.Text -> SttResult.Text(r.text, startedAt)
            is DeviceResult.NeedsTyping -> when (r.reason) {
                SttFailure.NO_PERMISSION -> SttResult.PermissionDenied
                // No speech and a timeout both become Silence, so SttChooser offers a retry, not
                // typing.
                SttFailure.NO_SPEECH, SttFailure.TIMEOUT -> SttResult.Silence
                else -> SttResult.Failed(r.reason.name)
            }
        }
    }
}
