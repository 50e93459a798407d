/*
 * Implements the CareApi calls over HTTP with OkHttp: each method encodes its request as JSON,
 * sends it through call, and decodes the JSON reply with the shared json instance. Every server
 * call runs on the IO dispatcher, reads the bearer token at send time, passes any session-renewal
 * headers to onRenewed, and turns non-success replies into ApiException. upload alone also talks
 * to storage directly: it asks for an upload URL, PUTs the bytes there, then reports completion
 * with the ticket, or posts the bytes to the server when the first step answers 501.
 */
package app.welrerex.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 서버 HTTP API를 부르는 실제 `CareApi` 구현(OkHttp). */
class HttpApi(
    private val baseUrl: String,
    /** 매 요청 시점에 읽는다(로그인/로그아웃 즉시 반영). */
    private val token: () -> String?,
    /** 응답 헤더 x-session-token/x-session-expires-at 수신 시 호출. */
    private val onRenewed: (token: String, expiresAt: String) -> Unit = { _, _ -> },
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build(),
) : CareApi {
    // Media type shared by every JSON request body.
    private val type = "application/json".toMediaType()

    private suspend fun call(method: String, path: String, body: RequestBody? = null): String =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url(baseUrl.trimEnd('/') + path).method(method, body)
            // When token() gives null, the request goes out without an Authorization header.
            token()?.let { b.header("Authorization", "Bearer $it") }
            client.newCall(b.build()).execute().use { r ->
                // 어느 응답이든 세션 갱신 헤더가 있으면 저장소에 반영
                r.header("x-session-token")?.let { onRenewed(it, r.header("x-session-expires-at") ?: "") }
                // The body is read once here, inside use, before the response is closed.
                val raw = r.body.string()
                if (!r.isSuccessful) {
                    // 백엔드 에러 envelope `{error:{code,message}}` 를 파싱해 ApiException 으로.
                    // 비-JSON 에러(HTML·빈문자열)로 decode 가 실패하면 원본 body 대신
                    // 고정 문구 + code edge_unavailable 로 던진다.
                    val env = runCatching { json.decodeFromString<ErrorBody>(raw).error }.getOrNull()
                    throw if (env != null) ApiException(r.code, env.code, env.message)
                    else ApiException(r.code, EDGE_UNAVAILABLE,
                        "서버가 잠시 쉬고 있습니다(${r.code}). 잠시 뒤 자동으로 다시 보냅니다")
                }
                raw
            }
        }

    private suspend fun postJson(path: String, body: String): String =
        call("POST", path, body.toRequestBody(type))

    override suspend fun appLogin(provider: String, providerToken: String): SessionDto =
        json.decodeFromString(postJson("/app-auth/$provider", json.encodeToString(AppLoginBody(providerToken))))

    override suspend fun appLoginExchange(provider: String, code: String, verifier: String): SessionDto =
        json.decodeFromString(postJson("/app-auth/$provider/exchange", json.encodeToString(AppTicketBody(code, verifier))))

    override suspend fun logoutAll(): Int {
        // OkHttp rejects POST without a body, so an empty byte body is sent.
        val text = call("POST", "/auth/logout-all", ByteArray(0).toRequestBody())
        return json.decodeFromString<LogoutAllDto>(text).ended
    }

    override suspend fun registerPush(token: String) {
        postJson("/push/tokens", json.encodeToString(PushReq(token)))
    }

    override suspend fun unregisterPush(token: String) {
        // DELETE 는 body 로 삭제할 토큰을 지정한다.
        call("DELETE", "/push/tokens", json.encodeToString(PushReq(token)).toRequestBody(type))
    }

    override suspend fun appConfig(): AppConfigDto =
        json.decodeFromString(call("GET", "/app/config"))

    override suspend fun reportErrors(items: List<ClientErrorDto>): Int {
        val text = postJson("/client-errors", json.encodeToString(ClientErrorsBody(items)))
        return json.decodeFromString<AcceptedDto>(text).accepted
    }

    override suspend fun deleteAccount(): DeletedDto {
        // The fixed reason goes in the DELETE body, and only the deleted field of the reply is
        // returned.
        val text = call("DELETE", "/me", json.encodeToString(DeleteBody("계정 삭제")).toRequestBody(type))
        return json.decodeFromString<DeleteResult>(text).deleted
    }

    override suspend fun me(): UserDto = json.decodeFromString(call("GET", "/me"))

    override suspend fun logout() { call("POST", "/auth/logout", ByteArray(0).toRequestBody()) }

    override suspend fun sync(items: List<SyncItemDto>): SyncResultDto =
        json.decodeFromString(postJson("/memos/sync", json.encodeToString(SyncRequest(items))))

    override suspend fun listPage(cursor: String?): MemoPageDto {
        // Page size is fixed at 50; the first page passes a null cursor, which omits the
        // parameter.
        val path = "/memos?limit=50" + (if (cursor != null) "&cursor=$cursor" else "")
        return json.decodeFromString(call("GET", path))
    }

    override suspend fun upload(bytes: ByteArray, contentType: String): FileInfoDto {
        // 1) presigned 업로드 URL. 501 이면 `POST /files` 직접 전송으로 폴백.
        val u = try {
            json.decodeFromString<UploadUrlDto>(
                postJson("/files/upload-url",
                    json.encodeToString(UploadUrlReq(contentType, bytes.size))))
        } catch (e: ApiException) {
            // Only 501 selects the fallback; any other ApiException is rethrown unchanged.
            if (e.status != 501) throw e
            val body = bytes.toRequestBody(contentType.toMediaType())
            // Returning from the catch ends upload here, skipping both the storage PUT and the
            // completion call.
            return json.decodeFromString(call("POST", "/files", body))
        }
        // 2) 스토리지 PUT(서버 호출이 아닌 스토리지 직접 전송)
        withContext(Dispatchers.IO) {
            // The plain client is used instead of call, so this request carries no Authorization
            // header, and any renewal headers are ignored.
            client.newCall(
                Request.Builder().url(u.url).put(bytes.toRequestBody(contentType.toMediaType())).build()
            ).execute().use { r ->
                if (!r.isSuccessful) throw ApiException(r.code, "upload_put_failed", "사진을 저장소에 올리지 못했습니다(${r.code})")
            }
        }
        // 3) 완료 통지
        val text = postJson("/files/complete", json.encodeToString(CompleteReq(u.ticket)))
        // The completion reply is decoded as the same FileInfoDto that the direct POST fallback
        // returns.
        return json.decodeFromString(text)
    }

    override suspend fun getMemo(id: String): MemoDto = json.decodeFromString(call("GET", "/memos/$id"))
}
