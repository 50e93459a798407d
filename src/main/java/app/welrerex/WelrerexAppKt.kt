@file:JvmName("WelrerexAppKt")

package app.welrerex

import app.welrerex.auth.FacebookLoginProvider
import app.welrerex.auth.GoogleLoginProvider
import app.welrerex.auth.KakaoLoginProvider
import app.welrerex.auth.LineLoginProvider
import app.welrerex.auth.LoginProvider
import app.welrerex.auth.NaverLoginProvider

/** 동의 버전. */
const val CONSENT_VERSION = "2026-11-v3"

/** 토큰을 다루는 소셜 사업자 목록. */
val TOKEN_PROVIDERS: List<String> = listOf("google", "naver", "kakao", "facebook", "line")

/**
 * 키가 있는 사업자만 쓴다.
 */
fun realLoginProviders(k: LoginKeys): Map<String, LoginProvider> {
    // Providers with an empty key are left out of the map, not added as null entries.
    val m = mutableMapOf<String, LoginProvider>()
    if (k.google.isNotEmpty()) m["google"] = GoogleLoginProvider(k.google)
    // Naver needs both the id and the secret; if either is empty, Naver is left out.
    if (k.naver.isNotEmpty() && k.naverSecret.isNotEmpty()) {
        m["naver"] = NaverLoginProvider(k.naver, k.naverSecret)
    }
    if (k.kakao.isNotEmpty()) m["kakao"] = KakaoLoginProvider(k.kakao)
    // 페북은 사업자 키가 아니라 앱 번호 하나로 불린다 — 있고 없음으로 나눈다.
    if (k.facebookAppId.isNotEmpty()) m["facebook"] = FacebookLoginProvider()
    if (k.line.isNotEmpty()) m["line"] = LineLoginProvider(k.line)
    return m
}

/** BuildConfig 에 든 사업자 키. */
fun buildConfigKeys(): LoginKeys = LoginKeys(
    BuildConfig.GOOGLE_SERVER_CLIENT_ID, BuildConfig.NAVER_CLIENT_ID, BuildConfig.NAVER_CLIENT_SECRET,
    BuildConfig.KAKAO_NATIVE_APP_KEY, BuildConfig.FACEBOOK_APP_ID, BuildConfig.LINE_CHANNEL_ID,
)
