package app.welrerex.recorder.core

/**
 * 등록 샘플 게이트 — 후보 호출음이 사용 가능한 발화인지 검사하는 앱 규칙.
 * 길이·클리핑·음량을 보고, 기존 샘플이 충분하면 그것들과의 DTW 거리도 본다.
 */
object WakeQuality {

    const val MIN_MS = 300
    const val MAX_MS = 2500
    const val CLIP_LEVEL = 32000
    const val CLIP_RATIO = 0.01
    const val MIN_RMS = 400.0

    const val DIFFERENT_DISTANCE = 25.0
    const val DIFFERENT_FROM = 2    // 기존 샘플이 이만큼은 있어야 검문한다

    fun check(pcm: ShortArray, existing: List<Array<DoubleArray>> = emptyList()): EnrollIssue? {
        val trimmed = TemplateWakeWord.trim(pcm)
        // 16 samples per ms at 16 kHz, so 4800 samples gives 300 ms.
        val ms = trimmed.size / 16  // 16 kHz 기준 ms

        if (ms < MIN_MS) return EnrollIssue.TOO_SHORT
        // Clipped means over 1% of samples at or beyond ±32000, e.g. more than 100 of 10000.
        if (trimmed.count { it >= CLIP_LEVEL || it <= -CLIP_LEVEL } > trimmed.size * CLIP_RATIO) {
            return EnrollIssue.CLIPPED
        }
        if (Pcm.rms(trimmed) < MIN_RMS) return EnrollIssue.TOO_QUIET
        if (ms > MAX_MS) return EnrollIssue.TOO_LONG

        // One close existing sample is enough, because only the minimum distance is compared.
        if (existing.size >= DIFFERENT_FROM) {
            val features = Mfcc.features(trimmed)
            val dist = existing.minOf { Dtw.distance(it, features) }
            if (dist > DIFFERENT_DISTANCE) return EnrollIssue.DIFFERENT
        }

        return null
    }
}
