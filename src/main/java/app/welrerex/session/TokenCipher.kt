package app.welrerex.session

/** 토큰 같은 짧은 문자열을 SharedPreferences에 둘 수 있는 상자로 봉하고 연다. */
interface TokenCipher {
    fun encrypt(plain: String): String
    /** 열 수 없는 상자(다른 키, 변조, 모양 틀림)면 예외를 던진다. */
    fun decrypt(box: String): String
}
