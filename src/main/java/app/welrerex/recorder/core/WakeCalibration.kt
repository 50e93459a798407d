package app.welrerex.recorder.core

/**
 * 개별 호출이름 보정 측정값 → 개인 기준.
 *
 * 확인 호출에서 들린 최대 점수에 여유를 더해 기준을 정하고,
 * 일반 발화가 그 기준에 닿으면 틈(GAP)을 남기고 기준을 낮춥니다.
 */
object WakeCalibration {
    /** 보정 발화 최대 횟수. */
    const val CONFIRM_CALLS = 3

    /** 일반 발화 최소 점수와 기준 사이에 남기는 틈. */
    const val GAP = 0.5

    /** 하한. */
    const val FLOOR = 8.0

    const val LEGACY = 15.0

    /** 기준을 낮출 때의 하한. */
    const val LOWER_FLOOR = 17.0

    /** 측정 최소 통과 횟수. */
    const val PASS_MIN = 2

    /** 보정 발화가 전혀 안 들렸을 때의 기준. */
    const val NO_PROBE_CAP = LOWER_FLOOR

    /** 기준 상한; 이보다 큰 점수는 증거로 치지 않음. */
    const val UPPER = 20.0

    /** 들린 최대 점수에 더하는 여유. */
    const val MARGIN = 3.0

    /**
     * @param confirm 보정 발화별 최대 감지 점수.
     * @param ordinary 일반 발화별 최대 감지 점수.
     */
    fun personal(confirm: List<Double>, ordinary: List<Double>): Calibration {
        // 상한을 넘는 점수는 개별 이름의 증거로 치지 않음.
        val probe = confirm.filter { it.isFinite() && it <= UPPER }
        // Threshold always ends in [17, 20]. Example: confirm [14, 16, 25] drops 25, so max 16 + 3
        // = 19; ordinary min 18.2 leaves 17.7 < 19, so the threshold becomes 17.7 and confirmHits
        // is 2.
        var threshold = if (probe.isEmpty()) NO_PROBE_CAP
            else (probe.max() + MARGIN).coerceIn(NO_PROBE_CAP, UPPER)
        var lowBaseline = false
        val ord = ordinary.filter { it.isFinite() }
        if (ord.isEmpty()) {
            // 일반 발화 측정이 없으면 NO_PROBE_CAP 위로 기록하지 않습니다.
            threshold = if (threshold > NO_PROBE_CAP) NO_PROBE_CAP else threshold
        } else if (ord.min() - GAP < threshold && threshold > LOWER_FLOOR) {
            // 일반 발화가 기준에 닿으면 틈을 남기고 LOWER_FLOOR까지만 낮춤.
            val lowered = (ord.min() - GAP).coerceAtLeast(LOWER_FLOOR)
            threshold = if (lowered < threshold) lowered else threshold
            lowBaseline = true
        }
        // Counted against the final threshold, so lowering it can reduce hits.
        val confirmHits = confirm.count { it.isFinite() && it <= threshold }
        // 일반 발화 측정값이 하나라도 들어와야 건전.
        return Calibration(
            threshold = threshold,
            passes = confirmHits,
            lowered = lowBaseline,
            probed = ord.isNotEmpty(),
        )
    }
}
