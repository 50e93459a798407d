package app.welrerex.recorder.core

import kotlin.math.min

/** 테스트용 STT: 지정한 결과열을 순서대로 돌려준다. 호출 횟수를 센다. */
class FakeStt(
    private val answers: Array<SttResult>,
    override val engine: String = "fake",
) : SpeechToText {
    var calls = 0
        private set

    /**
     * After the last answer it keeps repeating that answer. An empty array throws on the first
     * call.
     */
    override suspend fun transcribe(clip: AudioClip): SttResult =
        answers[min(calls++, answers.size - 1)]
}
