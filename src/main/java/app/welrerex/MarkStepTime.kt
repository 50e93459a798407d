package app.welrerex

import android.os.SystemClock

import java.util.concurrent.atomic.AtomicLong

/**
 * Stamps the current elapsed-realtime clock into stepAt.
 */
internal fun markStepTime(stepAt: AtomicLong) {
    // Elapsed realtime is monotonic, so wall-clock changes cannot distort step timings.
    stepAt.set(SystemClock.elapsedRealtime())
}
