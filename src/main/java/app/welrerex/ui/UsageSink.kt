package app.welrerex.ui

// UI 사용 기록 통로.
fun interface UsageSink { fun log(kind: String, name: String, source: String, value: String?) }
