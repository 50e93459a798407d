package app.welrerex.record

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP client for the record store's `/v1` endpoints, sending the bearer token
 *  when one is available. */
class RecordApi(
    private val base: String,
    private val token: () -> String?,
    private val client: OkHttpClient = defaultClient,
) {
    /**
     * Unknown response fields are ignored rather than failing decoding, and fields left at their
     * defaults are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val JSON = "application/json; charset=utf-8".toMediaType()

    @Throws(IOException::class)
    private fun call(method: String, path: String, body: String?,
                     headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        // Trimming avoids a double slash when the base ends in `/` and the path starts with one.
        val b = Request.Builder().url(base.trimEnd('/') + path)
        // The token is fetched for each request, so a token set later is picked up; with none, the
        // header is left out.
        token()?.let { b.header("Authorization", "Bearer $it") }
        headers.forEach { (k, v) -> b.header(k, v) }
        b.method(method, body?.toRequestBody(JSON))
        client.newCall(b.build()).execute().use {
            // This runs for every response, error statuses included, because it comes before any
            // status check.
            ServerClock.observe(it.header("Date"))
            // The body is read inside `use`, so the response is closed once the text is taken.
            return it.code to it.body.string()
        }
    }

    /** `POST /v1/auth/invite` — exchanges an invite code for the caregiver's token. */
    fun enter(code: String): CaregiverToken {
        val (c, t) = call("POST", "/v1/auth/invite", json.encodeToString(InviteReq(code)))
        if (c !in 200..299) { throw ApiError(c, code(t)) }
        return json.decodeFromString<CaregiverToken>(t)
    }

    /** The `error.code` of an error body, or null when it can't be read. */
    private fun code(t: String): String? = runCatching {
        json.parseToJsonElement(t).jsonObject["error"]?.jsonObject?.get("code")?.jsonPrimitive?.content
    }.getOrNull()

    @Throws(ApiError::class)
    private inline fun <reified T> ok(p: Pair<Int, String>): T {
        // A non-2xx status throws before decoding, so an error body is never parsed as `T`.
        if (p.first !in 200..299) throw ApiError(p.first, code(p.second))
        return json.decodeFromString<T>(p.second)
    }

    /** `POST /v1/consents` — record one consent. */
    fun consent(kind: String, version: String, granted: Boolean): ConsentStatus =
        ok(call("POST", "/v1/consents", json.encodeToString(ConsentReq(kind, version, granted))))

    /** `GET /v1/consents/status`. */
    fun consentStatus(): ConsentStatus = ok(call("GET", "/v1/consents/status", null))

    @Throws(ApiError::class, IOException::class)
    fun reviews(): List<ReviewItem> = ok<ReviewList>(call("GET", "/v1/reviews", null)).items
    fun elders(): List<ElderItem> = ok<ElderList>(call("GET", "/v1/elders", null)).items
    fun startVisit(v: VisitReq) {
        val (c, t) = call("POST", "/v1/visits", json.encodeToString(v))
        if (c !in 200..299) throw ApiError(c, code(t))
    }
    /** One `POST /v1/visits/:id/confirm` attempt with [recordId] as its
     *  `Idempotency-Key`, classified by [Outbox]. [onStatus] receives the HTTP
     *  status, or -1 when the attempt fails. */
    fun sendConfirm(visitId: String, recordId: String, body: String,
                    onStatus: (Int) -> Unit = {}): SendResult = runCatching {
        // Every attempt for one record sends the same key, so repeated sends of that record can be
        // recognised by the server as one confirm.
        val p = call("POST", "/v1/visits/$visitId/confirm", body,
            headers = mapOf("Idempotency-Key" to recordId))
        runCatching { onStatus(p.first) } // a throwing hook must not kill the send
        Outbox.classify(p.first, code(p.second))
    }.getOrElse {
        // Any failure is reported as -1 and treated as retryable.
        runCatching { onStatus(-1) }
        SendResult.Retry
    }

    /** `POST /v1/visits/:id/share`. */
    fun share(visitId: String, audience: String): ShareRes = ok(
        call("POST", "/v1/visits/$visitId/share", json.encodeToString(ShareReq(audience))))

    /** `GET /v1/visits/:id/confirmations`. */
    @Throws(ApiError::class, IOException::class)
    fun confirmations(visitId: String): List<Confirmation> =
        ok<ConfirmationList>(call("GET", "/v1/visits/$visitId/confirmations", null)).items

    /**
     * The 30 s call timeout caps the whole call, even when the connect and read limits would allow
     * more.
     */
    companion object {
        /** Default client with connect, read and call timeouts. */
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
