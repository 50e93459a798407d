package app.welrerex.record

import kotlin.math.floor

/**
 * The standby screensaver plan — pure, unit-testable.
 * No Android imports, so the loop guards can be pinned in unit tests.
 */
object StandbySaver {
    /** ms — one frame tick. */
    const val FRAME_MS = 80L

    /** Target frame rate. */
    const val MAX_FPS = 15

    /** ms for one full animation cycle. */
    const val CYCLE_MS = 24_000L

    /** Phase advanced per frame, as a fraction of one cycle. Wraps;
     *  a non-finite phase restarts from 0. */
    fun next(phase: Float): Float {
        // Step is 80 / 24000 = 1/300 of a cycle, so 300 frames make one cycle.
        val p = (if (phase.isFinite()) phase else 0f) + FRAME_MS.toFloat() / CYCLE_MS
        // Keeps the phase in [0, 1); for example 0.999 + 0.0033 wraps to about 0.0023.
        return p - floor(p)
    }

    /**
     * Whether the animation moves: only in the foreground and with a
     * finite, positive animator scale (0 = animations off).
     */
    fun moves(
        animatorScale: Float,
        foreground: Boolean,
    ): Boolean =
        foreground && animatorScale.isFinite() && animatorScale > 0f

    /** Turn steps of the waves. */
    val WAVE_TURNS: List<Int> = listOf(1, -2, 3)

    /** The name line shows only once wake is confirmed and the mic is waiting. */
    fun showNameLine(wakeConfirmed: Boolean, micWaiting: Boolean): Boolean =
        wakeConfirmed && micWaiting
}
