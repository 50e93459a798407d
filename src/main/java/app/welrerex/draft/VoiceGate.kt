package app.welrerex.draft

/** 컨펌 중 들어온 음성 명령을 어떻게 처리할지 가르는 규칙. */
object VoiceGate {
    enum class First { PASS, YES, RETRY, HOLD }

    /** PASS = 컨펌 중이 아님.
     *  YES = 긍정 명령.
     *  RETRY = 부정·취소·재시도 명령.
     *  HOLD = 그 밖의 명령. */
    fun first(asking: Boolean, cmd: VoiceCommand): First = when {
        // Checked first: outside a confirmation every command, including Yes, passes through as
        // PASS.
        !asking -> First.PASS
        cmd == VoiceCommand.Yes -> First.YES
        cmd == VoiceCommand.No || cmd == VoiceCommand.Undo || cmd == VoiceCommand.Retry -> First.RETRY
        else -> First.HOLD
    }
}
