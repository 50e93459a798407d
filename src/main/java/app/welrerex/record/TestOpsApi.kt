package app.welrerex.record

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 테스트 기능용 클라이언트. Bearer 인증과 [ServerClock] 시각 관측을 거쳐
 * `/v1/test/...`, `/v1/auth/room`, `/v1/my-records` 를 다룬다.
 */
class TestOpsApi(
    private val base: String,
    private val token: () -> String?,
    private val client: OkHttpClient = RecordApi.defaultClient,
) {
    /**
     * Unknown server fields are ignored, and null properties are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** (httpStatus, body). 상태별 분기는 호출자 몫. */
    private fun call(method: String, path: String, body: String?, auth: Boolean = true): Pair<Int, String> {
        val b = Request.Builder().url(base.trimEnd('/') + path)
        // The token is read on each call. If it is null, the request goes out without an
        // Authorization header.
        if (auth) token()?.let { b.header("Authorization", "Bearer $it") }
        b.method(method, body?.toRequestBody(JSON))
        // Blocking call, and use closes the response. The Date header feeds ServerClock on every
        // response, errors included, before the status is checked.
        client.newCall(b.build()).execute().use { r ->
            ServerClock.observe(r.header("Date"))
            return r.code to r.body.string()
        }
    }

    /**
     * Returns null when the body is not JSON or has no error.code, so ApiError may carry a null
     * code.
     */
    private fun code(bodyStr: String): String? = runCatching {
        json.parseToJsonElement(bodyStr).jsonObject["error"]?.jsonObject?.get("code")?.jsonPrimitive?.content
    }.getOrNull()

    private inline fun <reified T> ok(p: Pair<Int, String>): T {
        if (p.first !in 200..299) throw ApiError(p.first, code(p.second))
        return json.decodeFromString(p.second)
    }

    private fun noContent(p: Pair<Int, String>) {
        if (p.first !in 200..299) throw ApiError(p.first, code(p.second))
    }

    // 테스트 상태 조회(무인증).
    fun status(): TestStatus {
        val (c, b) = call("GET", "/v1/test/status", null, auth = false)
        if (c !in 200..299) throw ApiError(c, code(b))
        return json.decodeFromString(b)
    }

    // 방 입장(무인증) — 방 토큰을 받는다.
    fun enter(r: RoomEnterReq): RoomToken = ok(call("POST", "/v1/auth/room", json.encodeToString(r), auth = false))
    // 방 코드로 방 정보를 조회한다(무인증).
    fun roomInfo(code: String): RoomInfo =
        ok(call("POST", "/v1/test/room-info", json.encodeToString(RoomInfoReq(code)), auth = false))
    // 내 서버 기록을 삭제하고 삭제 결과를 돌려준다.
    fun deleteMyRecords(): DeletedRecords =
        ok<DeletedRecordsDto>(call("DELETE", "/v1/my-records", json.encodeToString(DeleteRecordsReq(KeepRules.DELETE_CONFIRM))))
            .deleted

    fun usage(feature: String) { noContent(call("POST", "/v1/test/usage", json.encodeToString(UsageReq(feature)))) }
    fun event(kind: String, name: String) { noContent(call("POST", "/v1/test/event", json.encodeToString(EventReq(kind, name)))) }
    // 배치 이벤트 업로드. 예외는 KEEP(재시도), 상태코드 판정은 UsageLog 에 맡긴다.
    fun events(b: EventBatchReq): SendOutcome =
        runCatching { UsageLog.classify(call("POST", "/v1/test/events", json.encodeToString(b)).first) }
            .getOrDefault(SendOutcome.KEEP)
    // 상태코드를 onStatus 로 넘기는 변형. 예외 시 -1 을 넘기고 KEEP.
    fun events(b: EventBatchReq, onStatus: (Int) -> Unit): SendOutcome {
        // Any exception, such as a network or I/O failure, becomes -1, so onStatus is called
        // exactly once and KEEP is returned.
        val st = runCatching { call("POST", "/v1/test/events", json.encodeToString(b)).first }.getOrDefault(-1)
        onStatus(st)
        return if (st < 0) SendOutcome.KEEP else UsageLog.classify(st)
    }
    fun feedback(f: FeedbackReq) { noContent(call("POST", "/v1/test/feedback", json.encodeToString(f))) }
    // 피드백을 보내고 HTTP 상태코드를 그대로 돌려준다.
    fun feedbackStatus(f: FeedbackReq): Int = call("POST", "/v1/test/feedback", json.encodeToString(f)).first
    /**
     * OkHttp rejects a POST with a null body, so an empty JSON object is sent.
     */
    fun leave() { noContent(call("POST", "/v1/test/leave", "{}")) }

    // 상태 직렬화. 역직렬화 실패/손상은 null.
    fun encode(s: TestStatus): String = json.encodeToString(s)
    /**
     * Null input and malformed or stale JSON both give null.
     */
    fun decode(s: String?): TestStatus? = s?.let { runCatching { json.decodeFromString<TestStatus>(it) }.getOrNull() }
}
