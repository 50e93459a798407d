package app.welrerex.recorder.core

import kotlin.math.sqrt

/**
 * 16kHz mono PCM16 도우미. 프레임 하나 = 320표본 = 20ms.
 */
object Pcm {
    /** 표본 수 → ms (16kHz라 16표본이 1ms). */
    fun samplesToMs(n: Int): Long = n / 16L

    /** 표본들의 RMS 진폭. 빈 배열은 0. */
    fun rms(pcm: ShortArray): Double {
        if (pcm.isEmpty()) return 0.0
        var s = 0.0
        for (v in pcm) s += v.toDouble() * v
        return sqrt(s / pcm.size)
    }

    /** 320표본 프레임들로 자른다. 끝에 모자란 조각은 버린다. */
    fun frames(pcm: ShortArray): List<ShortArray> =
        List(pcm.size / 320) { pcm.copyOfRange(it * 320, (it + 1) * 320) }
}
