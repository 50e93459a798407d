package app.welrerex.record

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 한 번 듣기의 수명 — got / error / cancel / timeout 어느 길로 끝나든 딱 한 번만 끝난다.
 * 끝날 때 release 를 먼저 부르고(실패는 삼킴) 그 다음 done 으로 결과를 알린다.
 * maxMs 를 넘기면 tick 이 timeout 으로 끝낸다.
 */
class CaptureOnce<T>(
    private val maxMs: Long = ONE_CALL_MAX_MS,
    private val now: () -> Long,
    private val release: () -> Unit,
    private val done: (End, T?) -> Unit,
) {
    enum class End { GOT, TIMEOUT, ERROR, CANCELLED }

    /**
     * The timeout clock starts when this object is constructed, not when listening actually
     * begins.
     */
    private val startedAt = now()
    /**
     * Any of the four end paths may race from different threads. Only the first to flip this flag
     * runs release and done.
     */
    private val finished = AtomicBoolean(false)

    val active get() = !finished.get()

    private fun end(how: End, value: T?): Boolean {
        if (!finished.compareAndSet(false, true)) return false   // 이미 한 번 끝남
        runCatching { release() }                          // release 먼저, 그 다음 done
        done(how, value)
        return true
    }

    fun got(value: T) = end(End.GOT, value)
    fun error() = end(End.ERROR, null)
    fun cancel() = end(End.CANCELLED, null)
    fun timeout() = end(End.TIMEOUT, null)

    /** 매 틱 호출 — 한계 넘으면 직접 timeout 으로 끝낸다. true = 끝남. */
    fun tick(): Boolean {
        if (finished.get()) return true
        // Elapsed time equal to maxMs already counts, so with the default a tick at exactly 8000
        // ms times out. If another path ended first, finished is still true.
        if (now() - startedAt >= maxMs) timeout()
        return finished.get()
    }

    companion object {
        // 한 번 듣기의 최대 길이: 8초.
        const val ONE_CALL_MAX_MS = 8_000L
    }
}
