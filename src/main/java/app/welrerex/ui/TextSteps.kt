package app.welrerex.ui

// 글자 크기 단계(시스템 글자 배율에 곱함). 기본 단계 = 1.0.
object TextSteps {
    val STEPS = listOf(0.85f, 1.0f, 1.2f, 1.45f)
    const val MAX = 2.0f                 // 상한 — 시스템 배율이 더 크면 그 배율까지
    const val DEFAULT = 1                // 기본 단계(1.0)
    fun step(index: Int): Float = STEPS[index.coerceIn(0, STEPS.lastIndex)]
    // 실제 적용될 배율 — MAX(또는 더 큰 시스템 배율)에서 잘림.
    fun effective(system: Float, index: Int): Float {
        val s = if (system.isFinite() && system > 0f) system else 1f  // NaN/무한/0/음수면 1
        // For example, system 1.6 and step 1.45 give 2.32, which is cut to 2.0. System 2.5 and
        // step 1.2 give 3.0, which is cut to 2.5.
        return (step(index) * s).coerceAtMost(maxOf(MAX, s))
    }
    // 시스템 배율을 나눈, 앱 쪽 배율
    fun factor(system: Float, index: Int): Float {
        val s = if (system.isFinite() && system > 0f) system else 1f
        return effective(s, index) / s
    }
}
