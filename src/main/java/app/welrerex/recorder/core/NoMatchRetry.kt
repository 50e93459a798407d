package app.welrerex.recorder.core

/** 이름 뒤 받아쓰기가 아무것도 못 알아들었을 때 한 번 더 열지 정한다. */
object NoMatchRetry {
    /** 인식기의 "맞는 말 없음" 오류(SpeechRecognizer.ERROR_NO_MATCH). */
    private const val ERROR_NO_MATCH = 7

    /** 다시 열기 최대 횟수. */
    private const val MAX_RESETS = 2

    /** 조각이 하나도 없고 오류가 no-match이며, 아직 저장된 게 없고 다시 열기가 남았으면 true. */
    fun again(pieces: Int, lastError: Int, heard: Boolean, resets: Int): Boolean =
        pieces == 0 && lastError == ERROR_NO_MATCH && !heard && resets < MAX_RESETS
}
