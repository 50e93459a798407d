package app.welrerex.recorder.android

import app.welrerex.recorder.core.WakePhrase
import app.welrerex.recorder.core.WakeWordEngine
import org.json.JSONArray
import org.vosk.Model
import org.vosk.Recognizer

/**
 * 웨이크 워드 — Vosk 인식기를 이름과 FILLER 단어로 좁힌 문법으로 돌려, 이름이 들리는지 본다.
 *
 * 모델은 [VoskModelHolder]에서 받아 쓰고, 모델이 아직 없으면 아무것도 듣지 않는다.
 */
class VoskWakeWord(
    private val holder: VoskModelHolder,
    syllables: Set<String>,
    name: String,
) : WakeWordEngine {

    override val engine = "vosk"

    // 모델 사전에 없는 음절이 이름에 있으면 만들 때 실패한다.
    private val phrase = checkNotNull(WakePhrase.split(name, syllables)) {
        "모델 사전에 없는 음절이 있음: $name"
    }

    private var rec: Recognizer? = null

    private fun recognizer(): Recognizer? {
        rec?.let { return it }
        // Without a model nothing is cached, so the next call asks the holder again.
        val model = holder.get() ?: return null
        // 문법은 이름 하나와, 이름과 다른 FILLER 단어들이다.
        rec = Recognizer(model, 16000f,
            JSONArray(listOf(phrase) + WakePhrase.FILLER.filter { it != phrase }).toString(),
        )
        return rec
    }

    /**
     * 프레임을 인식기에 넣고, 발화가 끝나 결과가 나왔을 때 그 텍스트에 이름이 들어 있으면 true.
     */
    override fun accept(frame: ShortArray): Boolean {
        val r = recognizer() ?: return false
        // Only a finished utterance is checked for the name; partial results are never looked at.
        if (!r.acceptWaveForm(frame, frame.size)) return false
        return WakePhrase.contains(textOf(r.result), phrase)
    }

    override fun reset() {
        rec?.reset()
    }

    override fun close() {
        rec?.close()
        // Cleared so that a later call builds a new recognizer rather than reusing the closed one.
        rec = null
    }
}
