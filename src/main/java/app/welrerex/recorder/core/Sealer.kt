package app.welrerex.recorder.core

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * [KeyProvider]의 키로 바이트를 봉인·여는 결합 인증 상자야.
 *
 * ## 형식: `[version 1B][iv 12B][ciphertext+tag]`
 * 결합 인증 AES-GCM이라 변조·절단·잘못된 [aad]를 전부 조용한 복호화가 아닌 [open]의 거절로 만든다.
 *
 * [aad]는 문맥(용도)을 고정 — 다른 용도로 봉인된 바이트는 열리지 않는다.
 */
class Sealer(private val keys: KeyProvider) {

    /** 새 IV로 봉인하고 버전 바이트·IV를 앞에 붙인다. */
    fun seal(plain: ByteArray, aad: String): ByteArray {
        val c = Cipher.getInstance(ALG)
        // No IV is passed, so the provider picks a fresh one for every seal.
        c.init(Cipher.ENCRYPT_MODE, keys.key())
        val iv = c.iv
        // open parses exactly IV_LEN bytes after the version byte, so any other length could never
        // be opened.
        check(iv != null && iv.size == IV_LEN) { "IV 길이가 ${iv?.size}(${IV_LEN}가 아님)" }
        c.updateAAD(aad.toByteArray())
        return byteArrayOf(VERSION) + iv + c.doFinal(plain)
    }

    /**
     * [sealed]를 연다. 변조·형식오류는 [SealBroken].
     */
    fun open(sealed: ByteArray, aad: String): ByteArray {
        // The minimum is 1 + 12 + 16 = 29 bytes, the version, IV and tag with empty plaintext.
        if (sealed.size < 1 + IV_LEN + TAG_BITS / 8 || sealed[0] != VERSION) {
            throw SealBroken("형식이 맞지 않음")
        }
        val c = Cipher.getInstance(ALG)
        return try {
            c.init(Cipher.DECRYPT_MODE, keys.key(), GCMParameterSpec(TAG_BITS, sealed, 1, IV_LEN))
            c.updateAAD(aad.toByteArray())
            c.doFinal(sealed, 1 + IV_LEN, sealed.size - 1 - IV_LEN)
        } catch (e: GeneralSecurityException) {
            // Tag mismatch from tampering, a wrong key or a different aad all surface as
            // SealBroken.
            throw SealBroken("열 수 없음(${e.javaClass.simpleName})")
        }
    }

    /** 봉인본을 열 수 없음 — 형식 불일치나 복호화 실패. */
    class SealBroken(msg: String) : Exception(msg)

    private companion object {
        const val VERSION: Byte = 1
        const val ALG = "AES/GCM/NoPadding"
        const val IV_LEN = 12
        const val TAG_BITS = 128
    }
}
