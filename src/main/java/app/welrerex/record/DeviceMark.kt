package app.welrerex.record

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

/**
 * Per-device mark that identifies which phone made a change.
 */
object DeviceMark {
    // URL-safe mark shape: 8 to 64 characters.
    private val OK = Regex("^[A-Za-z0-9_-]{8,64}$")

    /** Mint a random, URL-safe id (no padding). */
    fun fresh(random: SecureRandom = SecureRandom()): String {
        // 16 bytes encode to 22 unpadded characters, inside the 8 to 64 shape that keepOrNew
        // accepts.
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Keep [saved] when it still matches the allowed shape, otherwise mint a fresh one.
     */
    fun keepOrNew(saved: String?): String =
        saved?.takeIf { it.matches(OK) } ?: fresh()

    /** True when [value] is a well-shaped mark. */
    fun ok(value: String): Boolean = value.matches(OK)

    /**
     * Sanitized phone model: trimmed, limited to a safe character set and 40 characters.
     * Null when the input is null or nothing printable remains.
     */
    fun model(rawModel: String?): String? =
        rawModel?.trim()?.replace(Regex("[^A-Za-z0-9 ._()+-]"), "")?.take(40)?.ifBlank { null }

    /**
     * App-scoped hash of the platform phone id (SHA-256, URL-safe Base64, first 22 chars).
     * Blank ids and the fixed id "9774d56d682e549c" yield null.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun fromPhoneId(rawAndroidId: String?): String? {
        val id = rawAndroidId?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" } ?: return null
        // The fixed prefix scopes the hash to this app, so the raw id is never returned.
        val digest = MessageDigest.getInstance("SHA-256").digest(("welrerex-phone|$id").toByteArray())
        // 32 digest bytes give 43 characters; keeping 22 matches the length of fresh() marks.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(22)
    }
}
