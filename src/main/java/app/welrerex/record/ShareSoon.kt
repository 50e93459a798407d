package app.welrerex.record

/**
 * Share-toggle audit keys. Pure, so it can be unit-tested.
 * Sending stays off behind SEND_ENABLED.
 *
 * Key format we accept: lowercase [a-z0-9_], 1–16 chars. Anything else
 * becomes "unknown", so free text never becomes part of the key.
 */
object ShareSoon {
    /** false = dormant. The switch that arms the send path. */
    const val SEND_ENABLED: Boolean = false
    const val OTHER = "other"
    const val OTHER_MAX = 30
    /**
     * Whole-string match, so empty, uppercase or over-16-char keys all become "unknown".
     */
    private val KEY = Regex("^[a-z0-9_]{1,16}$")

    /** "share.<key>", or "share.unknown" when the key doesn't match. */
    fun value(key: String): String =
        "share.${if (KEY.matches(key)) key else "unknown"}"

    /**
     * Example: toggled("mood", true) gives "share.mood.on"; toggled("Mood", false) gives
     * "share.unknown.off".
     */
    fun toggled(key: String, on: Boolean): String =
        "${value(key)}.${if (on) "on" else "off"}"

    /** Always false while SEND_ENABLED is off, whatever [agreed] says. */
    fun shouldSend(agreed: Boolean): Boolean = SEND_ENABLED && agreed
}
