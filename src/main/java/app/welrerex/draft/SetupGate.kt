package app.welrerex.draft

/** Decides which setup stage to show next. */
object SetupGate {
    /** Returns null when every stage is done. */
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

    /** The stage that follows [stage] when answers are being changed. */
    fun nextChange(stage: SetupStage, asksWho: Boolean): SetupStage? = when (stage) {
        // WHO is skipped unless asksWho.
        SetupStage.WORK -> if (asksWho) SetupStage.WHO else SetupStage.PROFILE
        SetupStage.WHO -> SetupStage.PROFILE
        SetupStage.PROFILE -> SetupStage.GUARDIAN
        SetupStage.GUARDIAN -> SetupStage.ELDER
        else -> null
    }

    /** On the first run, the wake stage can't be left until the wake name is confirmed. */
    fun canLeaveWake(first: Boolean, wakeConfirmed: Boolean): Boolean =
        !first || wakeConfirmed

    /**
     * Null, empty or whitespace-only keys give false.
     */
    fun canChangeElder(elderKey: String?): Boolean = !elderKey.isNullOrBlank()
}
