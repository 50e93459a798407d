package app.welrerex.recorder.core

/** 읽어 주기 속도 규칙. */
object ReadRule {
    /** 고를 수 있는 읽기 속도. */
    val RATES = listOf(0.8f, 1.0f, 1.2f)

    /** 저장된 속도를 정리한다 — [RATES]에 없으면 기본 1.0. */
    fun rate(v: Float?): Float = v?.takeIf { it in RATES } ?: 1.0f

    /** 사용 기록 값: 글자 수와 속도만 남긴다(글 내용은 남기지 않는다). 예: "42:1.0". */
    fun logValue(text: String, rate: Float): String = "${text.length}:$rate"
}
