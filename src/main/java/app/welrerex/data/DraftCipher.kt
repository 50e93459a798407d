package app.welrerex.data

import app.welrerex.session.KeystoreCipher
import app.welrerex.session.TokenCipher

/** 초안 본문을 aad에 묶어 봉하고 여는 암호기. */
interface DraftCipher {
    fun seal(plain: String, aad: String): String
    fun open(box: String, aad: String): String
    fun destroy()
}

const val DRAFT_PREFIX = "d1:"

/** KeystoreCipher면 키스토어 전용 초안 암호기를, 아니면 주어진 토큰 암호기를 감싼 것을 쓴다. */
fun draftCipherFor(tokenCipher: TokenCipher): DraftCipher =
    if (tokenCipher is KeystoreCipher) KeystoreDraftCipher() else TokenDraftCipher(tokenCipher)
