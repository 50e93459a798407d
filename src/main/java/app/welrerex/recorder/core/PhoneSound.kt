package app.welrerex.recorder.core

/** 폰 소리 상태: 벨소리가 조용함, 방해 금지, 통화 중. */
data class PhoneSound(
    val ringerQuiet: Boolean,
    val doNotDisturb: Boolean,
    val inCall: Boolean,
)
