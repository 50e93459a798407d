/*
 * Turns a short string into a one-line Base64 box and back, sealing its bytes with the Keystore
 * key under the label "token", which decrypt must pass again.
 */
package app.welrerex.session

import android.util.Base64
import app.welrerex.recorder.android.KeystoreKeyProvider
import app.welrerex.recorder.core.Sealer

/** Android Keystore AES-256-GCM 키로 봉하는 [TokenCipher]. 상자는 Base64. */
class KeystoreCipher : TokenCipher {
    private val sealer = Sealer(KeystoreKeyProvider("welrerex_token_v1"))

    /**
     * NO_WRAP leaves out line breaks, so the box stays one plain string.
     */
    override fun encrypt(plain: String): String =
        Base64.encodeToString(sealer.seal(plain.toByteArray(), "token"), Base64.NO_WRAP)

    override fun decrypt(box: String): String =
        String(sealer.open(Base64.decode(box, Base64.NO_WRAP), "token"))
}
