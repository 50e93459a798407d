package app.welrerex

/**
 * 소셜 로그인 키. 빈 문자열이면 그 사업자는 쓰지 않는다.
 */
data class LoginKeys(
    val google: String,
    val naver: String,
    val naverSecret: String,
    val kakao: String,
    val facebookAppId: String,
    val line: String,
)
