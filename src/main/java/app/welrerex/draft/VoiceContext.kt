package app.welrerex.draft

/** 음성 명령이 들어온 화면과 대상 항목. */
data class VoiceContext(val screen: VoiceScreen, val item: String? = null)
