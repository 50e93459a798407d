package app.welrerex.recorder.core

/**
 * 문턱값 측정 결과.
 */
data class Calibration(
    val threshold: Double,
    val passes: Int,
    val lowered: Boolean,
    val probed: Boolean,
) {
    /** 문턱값을 낮췄는데도 통과가 두 번 미만이다. */
    val overlap: Boolean get() = lowered && passes < 2

    /** 확인을 두 번 이상 통과했다. */
    val ok: Boolean get() = passes >= 2
}
