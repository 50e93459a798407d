package app.welrerex.draft

import app.welrerex.record.StatusChange

/**
 * "기타로 적겠다"를 말로 받는 판단.
 *
 * 음성은 "기타"까지 고를 수 있지만, 이어서 쓸 내용이 비어 있으면 그 자리를 알려야 한다.
 */
object OtherAskRule {

    /**
     * 음성으로 기타 텍스트를 받을 수 있느냐. 마이크가 되고 입력 방식이 마이크를 켜 둘 때만 true.
     */
    fun canSay(input: String?, micOk: Boolean): Boolean =
        micOk && InputMode.micOn(input)

    /**
     * 음성으로 기타를 골랐는데 텍스트가 비어 있어 자리 비움을 표시해야 하느냐.
     */
    fun flagOtherSay(cmd: VoiceCommand, canSay: Boolean, text: String): Boolean =
        cmd is VoiceCommand.Status && cmd.change == StatusChange.OTHER && canSay && text.isBlank()
}
