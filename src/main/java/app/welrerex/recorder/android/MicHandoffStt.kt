package app.welrerex.recorder.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import app.welrerex.recorder.core.ReadyOutcome
import app.welrerex.recorder.core.ReadyRetry
import app.welrerex.recorder.core.SttFailure
import app.welrerex.recorder.core.SttResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Log tag of 15 characters, within the 23-character limit older Android releases enforce.
 */
private const val TAG = "WelrerexHandoff"

/**
 * 호출 이름 뒤의 받아쓰기. 우리 마이크를 내려놓은 동안 기기 음성 인식기([SpeechRecognizer])가
 * 듣는다. 인식기 열기는 [ReadyRetry] 로 한 번 더 시도한다. 모든 호출은 메인 스레드에서 돈다.
 */
class MicHandoffStt(private val context: Context) {
    /** 마지막 세션이 끝난 까닭: "result", "error", 조용해서 끝난 분할 세션은 "stop". */
    @Volatile var lastEndKind: String = ""
        private set
    /** 마지막 인식기 오류(SpeechRecognizer.ERROR_*), 없으면 0. */
    @Volatile var lastError: Int = 0
        private set
    /** 마지막 세션에서 인식기를 연 횟수. */
    @Volatile var lastOpens: Int = 0
        private set
    /** 인식기가 마지막으로 준비된 벽시계 시각(ms), 아직 없으면 0. */
    @Volatile var lastReadyAtMs: Long = 0L
        private set

    private var rec: SpeechRecognizer? = null

    /** 한 번 받아쓴다: [silenceMs] 조용하면 끝, 전체는 [maxMs] 까지. 끝나면 인식기를 놓는다. */
    suspend fun listenOnce(silenceMs: Int, maxMs: Long): SttResult = withContext(Dispatchers.Main) {
        try {
            var text: String? = null
            val n = withTimeoutOrNull(maxMs) { session(intent(silenceMs, emptyList(), false)) { raw, _ -> text = raw } }
            text?.let { SttResult.Text(it, ENGINE) } ?: SttResult.NeedsTyping(
                when {
                    n == null -> SttFailure.TIMEOUT
                    n < 0 -> SttFailure.UNAVAILABLE
                    lastError == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> SttFailure.NO_PERMISSION
                    lastError == 0 || lastError == SpeechRecognizer.ERROR_NO_MATCH ||
                        lastError == SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> SttFailure.NO_SPEECH
                    else -> SttFailure.ERROR
                },
                ENGINE,
            )
        } finally {
            release()
        }
    }

    /**
     * 분할 세션 하나: 알아들은 조각마다 [onPiece](글, 말한 길이 ms). [idleMs] 조용하면 끝난다.
     * 조각 수를 돌려주고, 인식기를 열지 못하면 -3(이름을 다시 불러야 함).
     */
    suspend fun listenSession(idleMs: Int, hints: List<String>, onPiece: (raw: String, speechMs: Long) -> Unit): Int =
        withContext(Dispatchers.Main) { session(intent(idleMs, hints, true), onPiece) }

    /** 인식기를 놓는다. 다음 세션은 새로 연다. */
    fun release() {
        rec?.destroy()
        rec = null
    }

    private suspend fun session(intent: Intent, onPiece: (String, Long) -> Unit): Int {
        lastEndKind = ""
        lastError = 0
        var pieces = 0
        var speechAt = 0L
        var ready = CompletableDeferred<Boolean>()
        val end = CompletableDeferred<Unit>()
        fun piece(b: Bundle?) {
            val text = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            val now = SystemClock.elapsedRealtime()
            if (!text.isNullOrBlank()) { pieces++; onPiece(text, if (speechAt > 0) now - speechAt else 0L) }
            speechAt = 0L
        }
        val listener = object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { ready.complete(true) }
            override fun onBeginningOfSpeech() { speechAt = SystemClock.elapsedRealtime() }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onError(error: Int) {
                lastError = error
                // Before ready, an error fails this open; after it, the session ends.
                if (!ready.complete(false)) { lastEndKind = "error"; end.complete(Unit) }
            }
            override fun onResults(results: Bundle?) { piece(results); lastEndKind = "result"; end.complete(Unit) }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onSegmentResults(segmentResults: Bundle) { piece(segmentResults) }
            override fun onEndOfSegmentedSession() { lastEndKind = "stop"; end.complete(Unit) }
        }
        val (outcome, opens) = ReadyRetry.open { attempt ->
            release()
            ready = CompletableDeferred()
            rec = SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(listener)
                startListening(intent)
            }
            (withTimeoutOrNull(ReadyRetry.READY_TIMEOUT_MS) { ready.await() } == true)
                .also { if (!it) Log.w(TAG, "open $attempt not ready · err $lastError") }
        }
        lastOpens = opens
        if (outcome == ReadyOutcome.GAVE_UP) {
            release()
            return -3
        }
        lastReadyAtMs = System.currentTimeMillis()
        end.await()
        return pieces
    }

    private fun intent(silenceMs: Int, hints: List<String>, segmented: Boolean) =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs.toLong())
            .apply {
                if (hints.isNotEmpty()) putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(hints))
                if (segmented) putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS)
            }

    private companion object {
        const val ENGINE = "device"
    }
}
