package app.welrerex.draft

/*
 * 설정 화면이 "왜 듣기가 꺼져 있나"를 말할 때 쓸 코드를 고르는 순수 로직이다.
 *
 * 목적은 표시할 문장을 미리 만들어 두는 것이 아니라, **지금 어떤 이유인지를 코드로 고정**하는 것이다. 실제 문장은 화면이 정하고, 이 파일은 코드만 돌려준다.
 */
object ListenStatus {

    /**
     * The value listen_off is also accepted by canTurnOn, so the plain off state offers turning
     * on.
     */
    const val KEYBOARD = "keyboard"
    const val STANDBY = "standby"
    const val NEED_ENROLL = "need_enroll"
    const val NEED_CONFIRM = "need_confirm"
    const val LISTEN_OFF = "listen_off"
    const val NO_INPUT = "no_input"

    /**
     * 안내 줄에 붙일 이유 코드를 고른다. 듣기가 켜져 있고 준비된 이유가 없으면 null이다.
     *
     * @param listenOn 지금 듣기가 켜진 상태인지.
     * @param standby 일시정지 상태인지. 다른 무엇보다 먼저 본다.
     * @param input 현재 고른 입력 id.
     * @param enrolled 그 입력에 목소리가 등록돼 있는지.
     * @param confirmed 등록이 확인됐는지.
     * @param ready 준비된 이유 코드. 다른 조건이 모두 통과됐을 때 그대로 돌려준다.
     * @return 이유 코드. 없으면 null.
     */
    fun why(listenOn: Boolean, standby: Boolean, input: String?,
        enrolled: Boolean, confirmed: Boolean, ready: String?): String? = when {
        standby -> STANDBY
        // Once listening is on with no ready code, missing input or enrolment is not reported.
        listenOn && ready == null -> null       // 켜져 있고 따로 알릴 이유도 없다.
        // Keyboard is checked before null input and enrolment, so it never yields an enrol or
        // confirm code.
        input == InputMode.KEYBOARD -> KEYBOARD   // 등록 단계보다 앞선다.
        input == null -> NO_INPUT              // 입력을 하나도 안 골랐다
        !enrolled -> NEED_ENROLL
        !confirmed -> NEED_CONFIRM
        ready == null -> LISTEN_OFF            // 등록과 확인을 다 통과했는데도 꺼져 있다
        else -> ready
    }

    fun canTurnOn(why: String?): Boolean =
        why in setOf(LISTEN_OFF, VoiceReady.MIC_DENIED, VoiceReady.NOTI_DENIED, VoiceReady.MIC_ERROR)

    /**
     * 표시용 줄 하나가 바뀌었는지. 값이 실제로 바뀐 경우에만 새 값을, 아니면 null을 돌려준다.
     */
    fun note(why: String?, last: String?): String? = if (why != null && why != last) why else null
}
