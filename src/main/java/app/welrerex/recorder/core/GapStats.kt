package app.welrerex.recorder.core

/** 다시 열기 사이 간격 통계. */
class GapStats(private val longMs: Long = LONG_MS) {
    private val gaps = mutableListOf<Long>()

    /** ms < 0은 무시. */
    fun add(ms: Long) {
        // Negative gaps are neither stored nor counted.
        if (ms >= 0) gaps += ms
    }

    val count: Int
        get() = gaps.size

    /** 가운데 값. 빈 목록이면 null. 홀수개는 정가운데, 짝수개는 가운데 둘의 평균. */
    fun median(): Long? {
        if (gaps.isEmpty()) return null
        val s = gaps.sorted()
        val m = s.size / 2
        // For an even count, integer division rounds down: [100, 201] gives 150.
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    /** 가장 긴 간격. 빈 목록이면 null. */
    fun max() = gaps.maxOrNull()

    /** 가장 짧은 간격. 빈 목록이면 null. */
    fun min() = gaps.minOrNull()

    /** longMs보다 긴 간격 개수. */
    fun longCount() = gaps.count { it > longMs }

    /** "다시 열기 N번 · 틈 MIN ~ MAXms · 가운데 MEDms · LONGms 넘음 K번" 또는 "다시 열기 0번". */
    fun summary(): String {
        if (gaps.isEmpty()) return "다시 열기 0번"
        return "다시 열기 ${count}번 · 틈 ${min()} ~ ${max()}ms · 가운데 ${median()}ms · " +
            "${longMs}ms 넘음 ${longCount()}번"
    }

    companion object {
        /**
         * Default threshold. Only gaps strictly over it count as long.
         */
        const val LONG_MS = 300L
    }
}
