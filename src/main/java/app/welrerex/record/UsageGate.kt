package app.welrerex.record

/**
 * Kullanıcı test katılımcısıysa, giriş yapmışsa ve onay verdiği sürüm güncel
 * sürümle aynıysa kullanıma izin verir.
 *
 * Saf fonksiyon — ağ/zaman yok.
 */
object UsageGate {
    /**
     * Versions compare as exact strings, and a null consentedVersion never matches, so use is
     * refused.
     */
    fun allowed(
        isTester: Boolean,
        entered: Boolean,
        consentedVersion: String?,
        currentVersion: String,
    ): Boolean = isTester && entered && consentedVersion == currentVersion
}
