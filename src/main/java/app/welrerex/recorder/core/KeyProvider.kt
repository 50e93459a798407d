/*
 * Supplies the secret key used for encryption. It is a fun interface, so a lambda can implement
 * its single call.
 */
package app.welrerex.recorder.core

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/** 암호화에 쓸 비밀 키 공급자. */
fun interface KeyProvider {
    /** 비밀 키를 돌려줌. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
    )
    /**
     * The Throws list exposes the keystore, provider, certificate and I/O failures as checked
     * exceptions to Java callers.
     */
    fun key(): SecretKey
}
