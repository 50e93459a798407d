package app.welrerex.sync

/** 동기화 1회 결과 (테스트/관측용). */
data class PushResult(val pushed: Int, val accepted: Int, val conflicts: Int)
