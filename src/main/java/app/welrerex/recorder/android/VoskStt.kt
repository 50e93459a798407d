package app.welrerex.recorder.android

import app.welrerex.recorder.core.AudioClip
import app.welrerex.recorder.core.Pcm
import app.welrerex.recorder.core.SpeechToText
import app.welrerex.recorder.core.SttFailure
import app.welrerex.recorder.core.SttResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.vosk.Recognizer

/**
 * Offline on-device speech-to-text via Vosk. Audio never leaves the device.
 */
class VoskStt(private val holder: VoskModelHolder) : SpeechToText {
    override val engine = "vosk"

    override suspend fun transcribe(clip: AudioClip): SttResult = withContext(Dispatchers.Default) {
        // A missing or unloadable model becomes NeedsTyping UNAVAILABLE rather than an exception.
        val model = holder.get() ?: return@withContext SttResult.NeedsTyping(SttFailure.UNAVAILABLE, engine)
        // 16000f must match the 16 kHz capture rate. use closes the recognizer.
        Recognizer(model, 16000f).use { rec ->
            val parts = mutableListOf<String>()
            Pcm.frames(clip.pcm).forEach { f ->
                if (rec.acceptWaveForm(f, f.size)) parts += textOf(rec.result)
            }
            // finalResult flushes speech after the last utterance boundary.
            parts += textOf(rec.finalResult)
            val text = parts.filter { it.isNotBlank() }.joinToString(" ")
            // Empty results are filtered out, and all-blank text is reported as NO_SPEECH.
            if (text.isBlank()) SttResult.NeedsTyping(SttFailure.NO_SPEECH, engine) else SttResult.Text(text, engine)
        }
    }
}
