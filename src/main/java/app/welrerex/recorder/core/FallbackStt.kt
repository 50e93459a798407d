package app.welrerex.recorder.core

/**
 * STT 폴백 체인. 앞에서부터 시도하고, 빈/실패면 다음으로.
 *
 * 엔진 이름은 체인의 엔진 이름들을 ">"로 이은 것이다.
 */
class FallbackStt(private val chain: List<SpeechToText>) : SpeechToText {
    init { require(chain.isNotEmpty()) }

    override val engine: String = chain.joinToString(">") { it.engine }

    override suspend fun transcribe(clip: AudioClip): SttResult {
        var last: SttResult? = null
        for (stt in chain) {
            val r = stt.transcribe(clip)
            // Blank text counts as a failure and falls through to the next engine.
            if (r is SttResult.Text && r.text.isNotBlank()) return r
            last = r
        }
        // The last engine's own failure is kept when it gave one. Any other last result becomes
        // NO_SPEECH.
        return if (last is SttResult.NeedsTyping) last
        else SttResult.NeedsTyping(SttFailure.NO_SPEECH, chain.last().engine)
    }
}
