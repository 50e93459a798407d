/*
 * Encrypts and decrypts draft strings with an AES-256-GCM key held in the Android Keystore under
 * one alias. seal creates the key on first use, open only looks it up, and destroy deletes it, so
 * boxes sealed earlier can no longer be opened.
 */
package app.welrerex.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Android Keystore AES-256-GCM. */
class KeystoreDraftCipher(
    private val alias: String = "welrerex_drafts_v1",
) : DraftCipher {

    /**
     * AndroidKeyStore must be loaded with load(null) before entries can be read or deleted, so
     * each call returns a freshly loaded instance.
     */
    private fun ks(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun key(): SecretKey {
        val existing = ks().getKey(alias, null) as? SecretKey
        if (existing != null) return existing
        // No key exists under the alias yet, so one is generated that is limited to GCM without
        // padding, matching the transformation used by seal and open.
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return g.generateKey()
    }

    override fun seal(plain: String, aad: String): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key())
        c.updateAAD(aad.toByteArray())
        // The IV is chosen at encrypt init and is stored in front of the ciphertext, so a 2-byte
        // plain text becomes 12 IV bytes, 2 bytes of ciphertext and a 16-byte tag, 30 bytes before
        // Base64.
        val iv = c.iv
        val ct = c.doFinal(plain.toByteArray())
        return DRAFT_PREFIX + Base64.encodeToString(iv + ct, Base64.NO_WRAP)
    }

    override fun open(box: String, aad: String): String {
        require(box.startsWith(DRAFT_PREFIX)) { "초안 암호 모양이 아님" }
        val all = Base64.decode(box.removePrefix(DRAFT_PREFIX), Base64.NO_WRAP)
        // 28 is the 12-byte IV plus the 16-byte tag.
        require(all.size > 28) { "초안 암호가 너무 짧음" }
        val k = ks().getKey(alias, null) as? SecretKey
            ?: error("초안 열쇠가 없음(지워짐)")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, all.copyOfRange(0, 12)))
        // aad must equal the value given to seal, or doFinal fails the tag check and throws.
        c.updateAAD(aad.toByteArray())
        return String(c.doFinal(all.copyOfRange(12, all.size)))
    }

    override fun destroy() {
        // Failures are swallowed. After this, open errors out and the next seal generates a new
        // key.
        runCatching { ks().deleteEntry(alias) }
    }
}
