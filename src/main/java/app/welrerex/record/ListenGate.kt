package app.welrerex.record

/**
 * 마이크를 열기 전에 막아야 할 이유를 한곳에서 가린다.
 * 우선순위는 등록 → 확인 → 인식기 순이다.
 */
object ListenGate {
    /**
     * confirmed defaults to true, so callers that omit it never get NEED_CONFIRM.
     */
    fun check(enrolled: Int, min: Int, recognizerOk: Boolean, confirmed: Boolean = true): ListenBlock? = when {
        enrolled < min -> ListenBlock.NEED_ENROLL
        !confirmed -> ListenBlock.NEED_CONFIRM
        !recognizerOk -> ListenBlock.NO_RECOGNIZER
        else -> null
    }

    /** 알림 권한과 알림 활성이 모두 있어야 통과한다. */
    fun afterNotification(granted: Boolean, enabled: Boolean): ListenBlock? = if (granted && enabled) null else ListenBlock.NO_NOTIFICATION

    /**
     * 마이크를 열다가 떨어진 이유를 실패 메시지로 가른다. 모르는 메시지는 [MicFail.OPEN]으로 묶는다.
     */
    fun micFail(message: String?): MicFail = when {
        message == null -> MicFail.OPEN
        // Checked before the read prefix, so a read message mentioning 16kHz yields UNSUPPORTED.
        message.contains("16kHz") -> MicFail.UNSUPPORTED
        message.startsWith("마이크 읽기") -> MicFail.READ
        else -> MicFail.OPEN
    }
}
