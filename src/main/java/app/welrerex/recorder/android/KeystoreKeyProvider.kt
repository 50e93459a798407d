package app.welrerex.recorder.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.welrerex.recorder.core.KeyProvider
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * AES-256-GCM key kept in the Android Keystore, created on first use and cached.
 */
class KeystoreKeyProvider(private val alias: String = "welrerex-lab-memo") : KeyProvider {

    @Volatile private var cached: SecretKey? = null

    /**
     * The volatile read skips the lock once a key is cached; the second check inside the lock
     * stops two threads from both generating a key.
     */
    override fun key(): SecretKey = cached ?: synchronized(this) {
        cached ?: run {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // An existing key under the alias is reused, so data encrypted earlier stays
            // decryptable across restarts.
            val key = if (ks.containsAlias(alias)) {
                (ks.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
            } else {
                val gen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
                // Randomized encryption is required, so the keystore chooses each GCM IV and
                // callers cannot supply their own.
                gen.init(
                    KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
                gen.generateKey()
            }
            cached = key
            key
        }
    }
}
