package app.welrerex.record

/**
 * Sends one alert per stuck episode — but never re-spams.
 *
 * Keyed on [Carryover.ownerKey], so a new owner key arms a new alert.
 * Only [send] touches reality; a failing [send] is swallowed. State
 * mutation here is synchronized.
 */
class StuckAlert(private val send: () -> Unit) {
    /**
     * Only the last alerted key is remembered; null until the first alert.
     */
    private var sentFor: String? = null

    /** Call on every state observation. Fires [send] — on the calling
     *  thread — iff this stuck episode was not alerted yet; returns
     *  whether it fired. */
    @Synchronized
    fun onEnter(owner: String, stuck: Boolean): Boolean {
        // Owners that give the same key share one alert.
        val me = Carryover.ownerKey(owner)
        // A non-stuck observation leaves sentFor unchanged, so only a different key re-arms the
        // alert.
        if (!stuck || sentFor == me) return false
        // Recorded before sending, so a failed send is never retried.
        sentFor = me
        runCatching { send() }
        return true
    }
}
