package app.welrerex.record

/**
 * 테스트 상태로 앱을 막을지 정하는 순수한 결정 자리.
 */
object TestGate {
    /** 상태가 없으면 통과, 잠금이면 종료, 버전이 낮으면 업데이트 요구 */
    fun decide(versionCode: Int, s: TestStatus?): Gate =
        when {
            s == null -> Gate.OK
            // Checked before the version, so a locked phase ends the test even on new builds.
            s.phase == "locked" -> Gate.TEST_ENDED
            versionCode < s.min_version_code -> Gate.UPDATE_REQUIRED
            else -> Gate.OK
        }
}
