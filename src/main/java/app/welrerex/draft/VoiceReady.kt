package app.welrerex.draft

/** 음성 입력을 쓸 수 없는 사유를 정하는 순수 로직. */
object VoiceReady {
    const val LISTEN_OFF = "listen_off"

    const val MIC_DENIED = "mic_denied"

    const val MIC_ERROR = "mic_error"

    const val NOTI_DENIED = "noti_denied"

    const val NO_RECOGNIZER = "no_recognizer"

    const val SETTLE_MS = 1500L

    /** 알려진 사유 전부. */
    val ALL = listOf(MIC_DENIED, NO_RECOGNIZER, MIC_ERROR, NOTI_DENIED, LISTEN_OFF)

    /** 음성 모드에서 사유가 있을 때 "화면|사유" 신호를 낸다 – 직전 신호와 같으면 null. */
    fun note(mode: String?, why: String?, screen: String, last: String?): String? {
        // Only voice mode reports a reason.
        if (mode != InputMode.VOICE || why == null) return null
        val sig = "$screen|$why"
        // Repeats of the same screen and reason are dropped, so each change is signalled once.
        return sig.takeIf { it != last }
    }

    /** 막힌 사유 하나(우선순위 순: 권한 -> 인식기 -> 마이크 오류 -> 듣기 -> 알림) – 듣고 있으면 null. */
    fun why(micPermission: Boolean, recognizer: Boolean, listenOn: Boolean, micError: Boolean, notification: Boolean): String? = when {
        !micPermission -> MIC_DENIED
        !recognizer -> NO_RECOGNIZER
        micError -> MIC_ERROR
        // Notification permission matters only while listening is off.
        listenOn -> null
        !notification -> NOTI_DENIED
        else -> LISTEN_OFF
    }
}
