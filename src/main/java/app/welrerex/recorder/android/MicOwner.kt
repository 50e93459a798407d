package app.welrerex.recorder.android

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import kotlin.math.max

/**
 * Owns the microphone while recording. Yields 16 kHz mono PCM frames of 320
 * samples to [onFrame]. An echo canceler is attached when available, initially off.
 *
 * [onFrame] runs on the recording thread — keep it cheap (enqueue, don't block).
 */
class MicOwner(
    private val onFrame: (ShortArray) -> Unit,
    private val onError: (String) -> Unit = {},
    /** Is a Bluetooth audio device present? Used to tag the routed input kind. */
    private val btConnected: () -> Boolean = { false },
) {
    @Volatile private var running = false
    @Volatile private var aec: AcousticEchoCanceler? = null
    private var thread: Thread? = null

    val isRunning get() = running

    /** Toggle AEC on/off live. Idempotent. */
    fun echoCancel(on: Boolean) { runCatching { aec?.enabled = on } }

    @SuppressLint("MissingPermission")
    fun start() {
        // Calling start again while running does nothing.
        if (running) return
        val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Fail closed on a device that can't do 16 kHz mono 16-bit.
        if (min <= 0) {
            onError("이 폰은 16kHz 녹음을 지원하지 않음(${min})")
            return
        }
        // The buffer is at least 6,400 bytes: 3,200 samples, or 200 ms at 16 kHz 16-bit, which is
        // ten 320-sample frames.
        val bufferSize = max(min, 6_400)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); onError("마이크를 열 수 없음"); return
        }
        // The echo canceler starts disabled. If it is unavailable or fails to create, aec stays
        // null and echoCancel does nothing.
        aec = runCatching {
            if (AcousticEchoCanceler.isAvailable())
                AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = false }
            else null
        }.getOrNull()

        // Set before the thread starts, so the loop sees true on its first check.
        running = true
        thread = Thread({
            try {
                rec.startRecording()
                // Which input this session actually records from, queried after startRecording.
                MicKind.lastInput = runCatching { MicKind.ofDevice(rec.routedDevice, btConnected()) }.getOrNull()
                val frame = ShortArray(320)
                while (running) {
                    // Accumulate partial reads into one full 20 ms frame.
                    var got = 0
                    while (got < frame.size && running) {
                        val n = rec.read(frame, got, frame.size - got)  // blocking
                        // A negative read is an error code, which ends both loops, and finally
                        // releases the recorder.
                        if (n < 0) { onError("마이크 읽기 오류($n)"); running = false; break }
                        got += n   // partial reads accumulate
                    }
                    // The buffer is reused, so each frame is copied. A partial frame at stop is
                    // dropped.
                    if (got == frame.size) onFrame(frame.copyOf())  // full 20 ms only
                }
            } finally {
                // stop can throw if recording never started. runCatching keeps release reachable.
                runCatching { rec.stop() }
                runCatching { aec?.release() }
                aec = null
                rec.release()
            }
        }, "welrerex-mic").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    fun stop() {
        running = false
        // After 1 s stop returns anyway. A blocked read still lets the thread release the recorder
        // once it returns.
        thread?.join(1_000)   // wait up to 1 s for the recording thread to finish
        thread = null
    }
}
