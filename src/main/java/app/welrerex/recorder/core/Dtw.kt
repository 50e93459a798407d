package app.welrerex.recorder.core

import kotlin.math.sqrt

/**
 * 프레임 특징 시퀀스 두 개를 맞추는 밴드 제한 DTW.
 */
object Dtw {
    /**
     * 두 시퀀스의 경로 길이로 정규화한 정렬 거리. 밴드 반폭은 긴 쪽 길이의 절반 + 2,
     * 쓸 만한 정렬이 끝까지 안 이어지면 [Double.MAX_VALUE].
     */
    fun distance(a: Array<DoubleArray>, b: Array<DoubleArray>): Double {
        if (a.isEmpty() || b.isEmpty()) return Double.MAX_VALUE
        // 한쪽 길이가 다른 쪽의 두 배를 넘기면 맞추러 보내지 않는다.
        if (maxOf(a.size, b.size) > 2 * minOf(a.size, b.size)) return Double.MAX_VALUE

        val n = a.size
        val m = b.size
        // A quarter of MAX_VALUE leaves room to add distances to an unreachable cell without
        // overflowing.
        val inf = Double.MAX_VALUE / 4
        // 두 줄만 든다 + 매 행을 무한대로 지운다 = 밴드 밖은 도달할 수 없다.
        var prev = DoubleArray(m + 1) { inf }
        var cur = DoubleArray(m + 1) { inf }
        // 경로 길이를 누적해서 든다 — 마지막에 길이로 나눠 정규화한다.
        var prevLen = IntArray(m + 1)
        var curLen = IntArray(m + 1)
        prev[0] = 0.0
        val band = maxOf(n, m) / 2 + 2

        for (i in 1..n) {
            cur.fill(inf)
            curLen.fill(0)
            // The band follows the diagonal. With n=10 and m=20, band is 12 and row 5 centres on
            // column 10.
            val center = i.toLong() * m / n
            val jLo = maxOf(1, (center - band).toInt())
            val jHi = minOf(m, (center + band).toInt())
            for (j in jLo..jHi) {
                val d = euclid(a[i - 1], b[j - 1])
                // The predecessors are diagonal, up and left. On ties the diagonal wins, because
                // only a strictly smaller cost replaces it.
                var best = prev[j - 1]; var bl = prevLen[j - 1]
                if (prev[j] < best) { best = prev[j]; bl = prevLen[j] }
                if (cur[j - 1] < best) { best = cur[j - 1]; bl = curLen[j - 1] }
                cur[j] = best + d
                curLen[j] = bl + 1
            }
            val t = prev; prev = cur; cur = t
            val tl = prevLen; prevLen = curLen; curLen = tl
        }

        // Dividing by the step count keeps the distances of long and short pairs comparable.
        return if (prev[m] >= inf) Double.MAX_VALUE else prev[m] / prevLen[m]
    }

    private fun euclid(x: DoubleArray, y: DoubleArray): Double {
        var s = 0.0
        for (k in x.indices) {
            val d = x[k] - y[k]
            s += d * d
        }
        return sqrt(s)
    }

}
