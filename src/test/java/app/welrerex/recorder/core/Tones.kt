package app.welrerex.recorder.core

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** Made-up 16 kHz PCM for the tests: a faint hiss with optional tone bursts or loud noise. */
object Tones {
    private fun pcm(ms: Int, seed: Int, loud: (Int, Random) -> Double): ShortArray {
        val r = Random(seed)
        return ShortArray(ms * 16) { (loud(it, r) + r.nextDouble(-50.0, 50.0)).toInt().toShort() }
    }

    fun quiet(ms: Int, seed: Int = 0) = pcm(ms, seed) { _, _ -> 0.0 }

    /** A tone that glides from [hz] to [to] over [ms]. */
    fun tone(hz: Double, ms: Int, seed: Int = 0, to: Double = hz): ShortArray {
        val n = ms * 16
        var phase = 0.0
        return pcm(ms, seed) { i, _ -> phase += 2 * PI * (hz + (to - hz) * i / n) / 16_000; 8000 * sin(phase) }
    }

    fun noise(ms: Int, seed: Int = 0) = pcm(ms, seed) { _, r -> r.nextDouble(-8000.0, 8000.0) }

    /** A spoken "word": the burst between 300 ms of quiet before and 700 ms after. */
    fun said(burst: ShortArray, seed: Int = 0) = quiet(300, seed) + burst + quiet(700, seed + 1)

    fun frames(pcm: ShortArray) = Pcm.frames(pcm)
}
