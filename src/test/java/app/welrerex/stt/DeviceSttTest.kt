/*
 * Runs DeviceStt.listenOnce under Robolectric three times and checks each SttResult and
 * SttChooser's next step. Without RECORD_AUDIO the result is PermissionDenied and the next step
 * TYPE; once it is granted, the recognizer's text comes back; ERROR_NO_MATCH gives Silence and
 * RETRY.
 */
package app.welrerex.stt

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** One dictation through the device recognizer (Robolectric's recognizer shadow plays the engine). */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceSttTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts listenOnce on the main dispatcher and idles the main looper so it can run. If it is
     * still waiting, the latest shadow recognizer is made ready, engine plays its callback, and a
     * second idle delivers the result. When the first idle already ends the call (no permission),
     * no recognizer is touched. getCompleted throws if the result has still not come.
     */
    private fun listen(engine: (ShadowSpeechRecognizer) -> Unit): SttResult {
        val r = CoroutineScope(Dispatchers.Main).async { DeviceStt(app).listenOnce() }
        shadowOf(Looper.getMainLooper()).idle()
        if (r.isActive) {
            val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            rec.triggerOnReadyForSpeech(Bundle())
            engine(rec)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return r.getCompleted()
    }

    @Test fun theRecognizersTextOrWhatToDoInstead() {
        val denied = listen {}
        assertEquals(SttResult.PermissionDenied, denied)
        assertEquals(Fallback.TYPE, SttChooser.next(denied))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val heard = listen {
            it.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("점심 잘 드심")) })
        }
        assertEquals("점심 잘 드심", (heard as SttResult.Text).text)

        val quiet = listen { it.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertEquals(SttResult.Silence, quiet)
        assertEquals(Fallback.RETRY, SttChooser.next(quiet))
    }
}
