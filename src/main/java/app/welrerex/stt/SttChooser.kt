package app.welrerex.stt

/** 받아쓰기 결과로 다음 할 일을 고른다. 마이크 권한이 없을 때만 글 입력으로 넘어간다. */
object SttChooser {
    fun next(r: SttResult): Fallback = if (r is SttResult.PermissionDenied) Fallback.TYPE else Fallback.RETRY
}
