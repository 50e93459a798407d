package app.welrerex.draft

/** 次に表示するセットアップ段階を決める。 */
object SetupGate {
    /** すべて済んでいれば null を返す。 */
    fun next(
        wakeConfirmed: Boolean,
        done: Boolean,
        needWho: Boolean = false,
        needProfile: Boolean = false,
        needGuardian: Boolean = false,
    ): SetupStage? = when {
        // Branch order sets priority: an unconfirmed wake time outranks every other flag, and
        // ELDER shows only once all need flags are false.
        !wakeConfirmed -> SetupStage.WAKE
        needWho -> SetupStage.WHO
        needProfile -> SetupStage.PROFILE
        needGuardian -> SetupStage.GUARDIAN
        !done -> SetupStage.ELDER
        else -> null
    }

    /** 「変える」操作で現在の段階の次に進む段階。 */
    fun nextChange(stage: SetupStage, asksWho: Boolean): SetupStage? = when (stage) {
        // WHO is skipped unless asksWho.
        SetupStage.WORK -> if (asksWho) SetupStage.WHO else SetupStage.PROFILE
        SetupStage.WHO -> SetupStage.PROFILE
        SetupStage.PROFILE -> SetupStage.GUARDIAN
        SetupStage.GUARDIAN -> SetupStage.ELDER
        else -> null
    }

    /** 初回は起床時刻が確定するまで離れられない。 */
    fun canLeaveWake(first: Boolean, wakeConfirmed: Boolean): Boolean =
        !first || wakeConfirmed

    /**
     * Null, empty or whitespace-only keys give false.
     */
    fun canChangeElder(elderKey: String?): Boolean = !elderKey.isNullOrBlank()
}
