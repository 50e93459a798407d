package app.welrerex.draft

/** 기록 필드 정의. [min]/[max]는 값의 범위, [step]은 간격. */
data class FieldDef(val key: String, val label: String, val min: Double, val max: Double, val step: Double)
