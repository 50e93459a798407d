/*
 * Gets a login token over HTTP from a test server instead of a native login screen, so the
 * Activity argument is ignored. Both obtainToken overloads end in one blocking OkHttp call on the
 * IO dispatcher.
 */
package app.welrerex.auth

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 테스트용 가짜 로그인 토큰 공급자. 가짜 로그인 서버의 `GET /test/{provider}/token` 을 호출해
 * 토큰을 받는다.
 */
class MockLoginProvider(
    override val name: String,
    private val mockBase: String,
    private val client: OkHttpClient = OkHttpClient(),
) : LoginProvider {
    @Serializable private data class Tok(val token: String)
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun obtainToken(): String =
        withContext(Dispatchers.IO) {
            // 구글은 id-token 경로에 audience 를 붙여 요청한다.
            val path =
                if (name == "google") {
                    "/test/google/id-token?aud=mock-google-android-client"
                } else {
                    "/test/$name/token"
                }
            // trimEnd keeps a base ending in '/' from producing a double slash before the path.
            val req = Request.Builder().url(mockBase.trimEnd('/') + path).build()
            client.newCall(req).execute().use { resp ->
                check(resp.isSuccessful) { "가짜 로그인 서버 응답 ${resp.code}" }
                // Reached only for 2xx responses; unknown JSON keys are skipped, but a body
                // without token fails decoding.
                json.decodeFromString<Tok>(resp.body.string()).token
            }
        }

    override suspend fun obtainToken(activity: Activity): String = obtainToken()
}
