package app.welrerex.recorder.core

/** Listen and reply guards based on the phone's sound state. */
object ReplyPolicy {
    /**
     * Listening stops only during a call; ringer and do-not-disturb state do not affect it.
     */
    fun shouldListen(s: PhoneSound): Boolean = !s.inCall

    /** A sound-bearing mode downgrades to [ResponseMode.SCREEN_ONLY] while in a
     *  call, with a quiet ringer, or in do-not-disturb. */
    fun effectiveMode(mode: ResponseMode, s: PhoneSound): ResponseMode =
        if (mode == ResponseMode.SILENT || mode == ResponseMode.SCREEN_ONLY) {
            // Silent modes pass through unchanged, so vibrateInstead never fires for them.
            mode
        } else if (s.inCall || s.ringerQuiet || s.doNotDisturb) {
            ResponseMode.SCREEN_ONLY
        } else {
            mode
        }

    /** Vibrate only when the setting is on, not in a call, and the effective
     *  mode was downgraded from [mode]. */
    fun vibrateInstead(mode: ResponseMode, s: PhoneSound, vibrateSetting: Boolean): Boolean =
        vibrateSetting && !s.inCall && effectiveMode(mode, s) != mode
}
