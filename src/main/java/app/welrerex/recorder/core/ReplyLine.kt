/*
 * Maps each reply line to a lookup key and its Korean and English texts; ReplyPlan uses the key to
 * find a recorded voice file and the text for TTS.
 */
package app.welrerex.recorder.core

/** The fixed reply lines with their keys and Korean/English texts. */
enum class ReplyLine(val key: String, val ko: String, val en: String) {
    ACK("ack", "네, 말씀하세요.", "Yes, go ahead."),
    REC_START("rec_start", "녹음을 시작할게요.", "I'll start recording."),
    SAVED("saved", "저장했어요.", "Saved."),
    SAY_AGAIN("say_again", "다시 한 번 말씀해 주세요.", "Could you say that again, please?"),
    END_VISIT("end_visit", "방문 기록을 마칠까요?", "Shall I finish the visit record?"),
    CONFIRMED("confirmed", "확정했어요.", "Confirmed.");

    /**
     * Only an exact "en" picks English, so "EN" or "en-US" get the Korean text.
     */
    fun text(lang: String): String = if (lang == "en") en else ko
}
