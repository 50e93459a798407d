package app.welrerex.recorder.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 16kHz PCM16 → MFCC 12차원(c1~c12, 에너지 c0는 뺌), 창 25ms · 간격 10ms.
 *
 * 프리엠퍼시스 0.97 → 해밍 창 → FFT 512 → 멜 필터 26개 → dB(10·log10) → DCT.
 * 임계값(고정 15, 자동 하한 8, 등록 검문 25)은 이 dB 눈금의 DTW 거리에 맞춘 것이다.
 */
object Mfcc {
    private const val WIN = 400
    private const val HOP = 160
    private const val NFFT = 512
    private const val FILTERS = 26
    private const val DIM = 12

    private val window = DoubleArray(WIN) { 0.54 - 0.46 * cos(2 * PI * it / (WIN - 1)) }

    /** 멜 삼각 필터 가중치 [필터][FFT 빈]. 0~8000Hz를 멜 눈금으로 고르게 나눈다. */
    private val bank: Array<DoubleArray> = run {
        fun mel(f: Double) = 2595 * log10(1 + f / 700)
        fun hz(m: Double) = 700 * (10.0.pow(m / 2595) - 1)
        val edges = DoubleArray(FILTERS + 2) { hz(mel(8000.0) * it / (FILTERS + 1)) }
        Array(FILTERS) { m ->
            DoubleArray(NFFT / 2 + 1) { k ->
                val f = k * 16000.0 / NFFT
                val up = (f - edges[m]) / (edges[m + 1] - edges[m])
                val down = (edges[m + 2] - f) / (edges[m + 2] - edges[m + 1])
                minOf(up, down).coerceAtLeast(0.0)
            }
        }
    }

    private val dct = Array(DIM) { q ->
        DoubleArray(FILTERS) { m -> sqrt(2.0 / FILTERS) * cos(PI * (q + 1) * (m + 0.5) / FILTERS) }
    }

    /** 프레임마다 12값. 25ms가 안 되는 입력은 빈 배열. [cmn]이면 켑스트럼 평균을 뺀다. */
    fun features(pcm: ShortArray, cmn: Boolean = true): Array<DoubleArray> {
        val n = if (pcm.size < WIN) 0 else 1 + (pcm.size - WIN) / HOP
        val out = Array(n) { i ->
            val re = DoubleArray(NFFT)
            val im = DoubleArray(NFFT)
            for (j in 0 until WIN) {
                val at = i * HOP + j
                // 프리엠퍼시스: 앞 표본의 0.97배를 뺀다.
                val prev = if (at > 0) pcm[at - 1].toDouble() else 0.0
                re[j] = (pcm[at] - 0.97 * prev) * window[j]
            }
            fft(re, im)
            // 1 미만(디지털 무음)은 0dB로 막아 log가 발산하지 않게 한다.
            val logMel = DoubleArray(FILTERS) { m ->
                var e = 0.0
                for (k in 0..NFFT / 2) e += bank[m][k] * (re[k] * re[k] + im[k] * im[k])
                10 * log10(e.coerceAtLeast(1.0))
            }
            DoubleArray(DIM) { q -> dct[q].indices.sumOf { m -> dct[q][m] * logMel[m] } }
        }
        return if (cmn) cmn(out) else out
    }

    /** 켑스트럼 평균 정규화 — 차원마다 전체 프레임 평균을 뺀 사본. */
    fun cmn(f: Array<DoubleArray>): Array<DoubleArray> {
        if (f.isEmpty()) return f
        val mean = DoubleArray(f[0].size) { d -> f.sumOf { it[d] } / f.size }
        return Array(f.size) { i -> DoubleArray(mean.size) { d -> f[i][d] - mean[d] } }
    }

    /** 제자리 radix-2 FFT (길이는 2의 거듭제곱). */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2 * PI / len
            for (s in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(ang * k); val wi = sin(ang * k)
                    val a = s + k; val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi
                    val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len = len shl 1
        }
    }
}
