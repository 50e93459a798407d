// Stands in for the app's backend, which can't be had here: the memo backend (net/HttpApi), the record
// store (record/RecordApi), the test server (record/TestOpsApi), the mock token server that
// auth/MockLoginProvider calls, and the web sign-in pages (auth/WebWindowLogin). An in-memory HTTP
// server on 127.0.0.1 that keeps what it is sent and answers from it, in the shapes of the app's DTOs.
// Errors come as {"error":{"code","message"}}; every reply carries a Date header (read by ServerClock).
package app.welrerex.stubs

import app.welrerex.net.AcceptedDto
import app.welrerex.net.AppConfigDto
import app.welrerex.net.AppLoginBody
import app.welrerex.net.AppTicketBody
import app.welrerex.net.ClientErrorDto
import app.welrerex.net.ClientErrorsBody
import app.welrerex.net.CompleteReq
import app.welrerex.net.DeleteBody
import app.welrerex.net.DeleteResult
import app.welrerex.net.DeletedDto
import app.welrerex.net.ErrorBody
import app.welrerex.net.FileInfoDto
import app.welrerex.net.LogoutAllDto
import app.welrerex.net.MemoDto
import app.welrerex.net.MemoPageDto
import app.welrerex.net.PushReq
import app.welrerex.net.SessionDto
import app.welrerex.net.SyncRequest
import app.welrerex.net.SyncResultDto
import app.welrerex.net.UploadUrlDto
import app.welrerex.net.UploadUrlReq
import app.welrerex.net.UserDto
import app.welrerex.record.CaregiverToken
import app.welrerex.record.Confirmation
import app.welrerex.record.ConfirmationList
import app.welrerex.record.ConfirmReq
import app.welrerex.record.ConsentDoc
import app.welrerex.record.ConsentPart
import app.welrerex.record.ConsentReq
import app.welrerex.record.ConsentStatus
import app.welrerex.record.DeleteRecordsReq
import app.welrerex.record.DeletedRecords
import app.welrerex.record.DeletedRecordsDto
import app.welrerex.record.ElderItem
import app.welrerex.record.ElderList
import app.welrerex.record.EventBatchReq
import app.welrerex.record.EventReq
import app.welrerex.record.FeedbackReq
import app.welrerex.record.InviteReq
import app.welrerex.record.ReviewItem
import app.welrerex.record.ReviewList
import app.welrerex.record.RoomEnterReq
import app.welrerex.record.RoomInfo
import app.welrerex.record.RoomInfoReq
import app.welrerex.record.RoomToken
import app.welrerex.record.ShareReq
import app.welrerex.record.ShareRes
import app.welrerex.record.TestStatus
import app.welrerex.record.UsageReq
import app.welrerex.record.VisitReq
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.TreeMap
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class BackendServer private constructor(private val http: HttpServer) {
    /** Where the app reaches this server: the Graph's baseUrl (and the mock token base). */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    // ---- memo backend state ----
    /** What GET /app/config answers (min/latest version code, message, update url). */
    @Volatile var appConfig = AppConfigDto(minVersionCode = 1, latestVersionCode = 1, message = "")
    /** false → POST /files/upload-url answers 501, so the app falls back to POST /files. */
    @Volatile var presignedUploads = true
    /** Who signs in through the mock tokens and the web sign-in (user id "<provider>:<mockUser>"). */
    @Volatile var mockUser = "tester"
    @Volatile var sessionTtl: Duration = Duration.ofDays(30)
    /** A session this close to its end is renewed (x-session-token / x-session-expires-at). */
    @Volatile var renewWithin: Duration = Duration.ofDays(1)

    private class Session(val user: UserDto, var expiresAt: Instant)
    private class WebCode(val provider: String, val challenge: String, val user: String)
    private class Upload(val userId: String, val key: String, val contentType: String, var bytes: ByteArray? = null)
    private class StoredFile(val userId: String, val contentType: String, val bytes: ByteArray)

    private val issued = HashMap<String, Pair<String, String>>()        // provider token → (provider, user)
    private val sessions = HashMap<String, Session>()
    private val webCodes = HashMap<String, WebCode>()
    private val memos = HashMap<String, TreeMap<String, MemoDto>>()     // user id → memo id → memo
    private val uploads = HashMap<String, Upload>()                     // ticket → upload
    private val files = HashMap<String, StoredFile>()
    private val push = HashMap<String, MutableSet<String>>()
    private val clientErrors = mutableListOf<ClientErrorDto>()

    // ---- record store / test server state ----
    /** What GET /v1/test/status answers: phase "locked" ends the test, min_version_code asks for an update. */
    @Volatile var testStatus = TestStatus(phase = "active")
    @Volatile var consentVersion: String = ConsentDoc.VERSION
    @Volatile var caregiverTtl: Duration = Duration.ofDays(30)

    class Room(val code: String, var kind: String, var keepDays: Int?, var label: String?) {
        var capacity = Int.MAX_VALUE
        var locked = false
        val testers = mutableListOf<Tester>()
    }
    class Tester(val id: String, val caregiverId: String, val phone4: String, val name: String?, val device: String?)
    class Invite(val code: String, val caregiverId: String, val centerId: String, var expiresAt: Instant? = null)
    /** Something a caregiver sent, with who sent it. */
    data class From<T>(val caregiverId: String, val body: T)
    private class CgToken(val caregiverId: String, var expiresAt: Instant)
    private class Consent(val version: String, val granted: Boolean, val at: String)

    private val rooms = HashMap<String, Room>()
    private val invites = HashMap<String, Invite>()
    private val cgTokens = HashMap<String, CgToken>()
    private val consents = HashMap<String, HashMap<String, Consent>>()  // caregiver → kind → consent
    private val elders = mutableListOf<ElderItem>()
    private val reviews = HashMap<String, MutableList<ReviewItem>>()
    private val visits = LinkedHashMap<String, From<VisitReq>>()
    private val confirms = mutableListOf<Confirmation>()
    private val shares = mutableListOf<From<ShareRes>>()
    private val usage = mutableListOf<From<UsageReq>>()
    private val events = mutableListOf<From<EventBatchReq>>()
    private val singleEvents = mutableListOf<From<EventReq>>()
    private val feedback = mutableListOf<From<FeedbackReq>>()
    private val faults = HashMap<String, ArrayDeque<Pair<Int, String>>>()

    // ---- the API for tests and the start command ----
    fun stop() = http.stop(0)

    fun userId(provider: String): String = "$provider:$mockUser"
    fun clientErrors(): List<ClientErrorDto> = guard { clientErrors.toList() }
    fun memos(userId: String): List<MemoDto> = guard { memos[userId]?.values?.toList().orEmpty() }
    /** Stores a memo as if another device had synced it (e.g. a newer version, for a conflict). */
    fun putMemo(userId: String, memo: MemoDto) = guard { memos.getOrPut(userId) { TreeMap() }[memo.id] = memo }
    fun file(key: String): ByteArray? = guard { files[key]?.bytes }
    fun sessionCount(userId: String): Int = guard { sessions.values.count { it.user.id == userId } }
    fun expireSession(token: String, at: Instant) = guard { sessions[token]?.expiresAt = at }
    fun pushTokens(userId: String): Set<String> = guard { push[userId].orEmpty().toSet() }
    /** Issues a provider token as the mock token endpoints do (e.g. for a token an SDK stand-in hands out). */
    fun issueToken(provider: String, token: String = "mock-$provider-${newId()}"): String =
        guard { issued[token] = provider to mockUser; token }

    fun addRoom(code: String, kind: String = "trial", keepDays: Int? = null, label: String? = null): Room =
        guard { Room(code, kind, keepDays, label).also { rooms[code] = it } }
    fun room(code: String): Room? = guard { rooms[code] }
    fun addInvite(code: String, caregiverId: String = "cg-${newId()}", centerId: String = "center-1"): Invite =
        guard { Invite(code, caregiverId, centerId).also { invites[code] = it } }
    fun addElder(alias: String, birthYear: Int? = null): ElderItem =
        guard { ElderItem("el-${newId()}", alias, birthYear).also { elders += it } }
    fun addReview(caregiverId: String, visitId: String, message: String): ReviewItem = guard {
        ReviewItem("rv-${newId()}", visitId, message, now().toString()).also { reviews.getOrPut(caregiverId) { mutableListOf() } += it }
    }
    /** Ends a caregiver's tokens at [at] (now by default): later calls get 401 keep_ended. */
    fun expireCaregiver(caregiverId: String, at: Instant = now()) =
        guard { cgTokens.values.filter { it.caregiverId == caregiverId }.forEach { it.expiresAt = at } }
    fun consentOf(caregiverId: String): ConsentStatus = guard { consentStatus(caregiverId) }
    fun visits(): List<VisitReq> = guard { visits.values.map { it.body } }
    fun confirmations(): List<Confirmation> = guard { confirms.toList() }
    fun shares(): List<From<ShareRes>> = guard { shares.toList() }
    fun usage(): List<From<UsageReq>> = guard { usage.toList() }
    fun events(): List<From<EventBatchReq>> = guard { events.toList() }
    fun singleEvents(): List<From<EventReq>> = guard { singleEvents.toList() }
    fun feedback(): List<From<FeedbackReq>> = guard { feedback.toList() }
    /** The next [times] calls to [path] answer [status] with error [code] (retry, rate limits, ...). */
    fun failNext(path: String, status: Int, code: String, times: Int = 1) =
        guard { repeat(times) { faults.getOrPut(path) { ArrayDeque() }.addLast(status to code) } }

    private fun <T> guard(block: () -> T): T = synchronized(this, block)

    // ---- wire plumbing ----
    private class Fail(val status: Int, val code: String, message: String = code) : Exception(message)
    private class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8",
                        val headers: Map<String, String> = emptyMap())

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val bytes: ByteArray = ex.requestBody.readBytes()
        val text get() = String(bytes, Charsets.UTF_8)
        val extra = HashMap<String, String>()
        fun bearer(): String? = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)

        /** Matches a route such as "POST /v1/visits/{*}/confirm" and gives the values of its star parts, or null. */
        fun on(route: String): List<String>? {
            val (m, p) = route.split(' ')
            val want = p.split('/'); val got = path.trimEnd('/').split('/')
            if (m != method || want.size != got.size) return null
            if (want.indices.any { want[it] != "*" && want[it] != got[it] }) return null
            return want.indices.filter { want[it] == "*" }.map { got[it] }
        }
    }

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private inline fun <reified T> Call.read(): T =
        runCatching { json.decodeFromString<T>(text) }.getOrElse { throw Fail(400, "bad_request", "본문을 읽지 못했습니다") }
    private inline fun <reified T> ok(v: T, status: Int = 200) = Reply(status, json.encodeToString(v))
    private fun html(text: String) = Reply(200, "<html><body><p>$text</p></body></html>", "text/html; charset=utf-8")

    private fun handle(ex: HttpExchange) {
        val c = runCatching { Call(ex) }.getOrElse { ex.close(); return }
        val reply = try {
            synchronized(this) {
                faults[c.path]?.removeFirstOrNull()?.let { (s, code) -> throw Fail(s, code) }
                route(c)
            }
        } catch (f: Fail) {
            ok(ErrorBody(ErrorBody.ErrorDetail(f.code, f.message ?: f.code)), f.status)
        } catch (e: Exception) {
            ok(ErrorBody(ErrorBody.ErrorDetail("server_error", e.toString())), 500)
        }
        val out = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.apply {
            set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
            set("Content-Type", reply.type)
            (c.extra + reply.headers).forEach { (k, v) -> set(k, v) }
        }
        ex.sendResponseHeaders(reply.status, if (out.isEmpty()) -1 else out.size.toLong())
        if (out.isNotEmpty()) ex.responseBody.use { it.write(out) }
        ex.close()
    }

    private fun route(c: Call): Reply {
        // mock token server (MockLoginProvider) and web sign-in pages
        c.on("GET /test/google/id-token")?.let { return ok(Tok(issueToken("google"))) }
        c.on("GET /test/*/token")?.let { (p) -> return ok(Tok(issueToken(p))) }
        c.on("GET /auth/*/start")?.let { (p) -> return webStart(c, p) }
        c.on("GET /app/login-done")?.let { return html("로그인을 마쳤습니다. 앱으로 돌아가세요.") }
        c.on("GET /privacy")?.let { return html("개인정보 처리방침: 메모와 사진은 계정 삭제 때 함께 지웁니다.") }
        // memo backend (HttpApi)
        c.on("POST /app-auth/*")?.let { (p) -> return appLogin(c, p) }
        c.on("POST /app-auth/*/exchange")?.let { (p) -> return exchange(c, p) }
        c.on("GET /app/config")?.let { return ok(appConfig) }
        c.on("POST /client-errors")?.let {
            val items = c.read<ClientErrorsBody>().items
            clientErrors += items
            return ok(AcceptedDto(items.size))
        }
        c.on("GET /me")?.let { return ok(user(c)) }
        c.on("POST /auth/logout")?.let { user(c); sessions.remove(c.bearer()); c.extra.clear(); return ok(emptyMap<String, String>()) }
        c.on("POST /auth/logout-all")?.let {
            val u = user(c)
            val mine = sessions.filterValues { it.user.id == u.id }.keys
            sessions.keys -= mine
            c.extra.clear() // no renewal of a session that just ended
            return ok(LogoutAllDto(mine.size))
        }
        c.on("DELETE /me")?.let { return deleteAccount(c) }
        c.on("POST /push/tokens")?.let { push.getOrPut(user(c).id) { mutableSetOf() } += c.read<PushReq>().token; return ok(emptyMap<String, String>()) }
        c.on("DELETE /push/tokens")?.let { push[user(c).id]?.remove(c.read<PushReq>().token); return ok(emptyMap<String, String>()) }
        c.on("POST /memos/sync")?.let { return sync(c) }
        c.on("GET /memos")?.let {
            val all = memos[user(c).id]?.values?.toList().orEmpty()
            val from = c.query["cursor"]?.toIntOrNull() ?: 0
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            val next = (from + limit).takeIf { it < all.size }?.toString()
            return ok(MemoPageDto(all.drop(from).take(limit), next))
        }
        c.on("GET /memos/*")?.let { (id) -> return ok(memos[user(c).id]?.get(id) ?: throw Fail(404, "not_found")) }
        c.on("POST /files/upload-url")?.let {
            val u = user(c)
            if (!presignedUploads) throw Fail(501, "not_implemented", "직접 업로드를 쓰세요")
            val req = c.read<UploadUrlReq>()
            val up = Upload(u.id, "f-${newId()}", req.contentType)
            val ticket = newId()
            uploads[ticket] = up
            return ok(UploadUrlDto(up.key, "$baseUrl/storage/${up.key}", ticket))
        }
        c.on("PUT /storage/*")?.let { (key) ->
            val up = uploads.values.firstOrNull { it.key == key } ?: throw Fail(404, "not_found")
            up.bytes = c.bytes
            return Reply(200, "")
        }
        c.on("POST /files/complete")?.let {
            val u = user(c)
            val up = uploads[c.read<CompleteReq>().ticket]?.takeIf { it.userId == u.id } ?: throw Fail(404, "not_found")
            val bytes = up.bytes ?: throw Fail(409, "not_uploaded", "저장소에 올라온 파일이 없습니다")
            uploads.values.remove(up)
            return storeFile(u.id, up.key, up.contentType, bytes)
        }
        c.on("POST /files")?.let {
            val u = user(c)
            val type = c.ex.requestHeaders.getFirst("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
            return storeFile(u.id, "f-${newId()}", type, c.bytes)
        }
        // record store (RecordApi)
        c.on("POST /v1/auth/invite")?.let {
            val inv = invites[c.read<InviteReq>().code] ?: throw Fail(404, "not_found", "초대 코드가 없습니다")
            if (inv.expiresAt?.isAfter(now()) == false) throw Fail(410, "invite_expired")
            if (testStatus.phase == "locked") throw Fail(403, "test_ended")
            val (token, exp) = newCaregiverToken(inv.caregiverId)
            return ok(CaregiverToken(token, inv.caregiverId, inv.centerId, exp.toString()))
        }
        c.on("POST /v1/consents")?.let {
            val cg = caregiver(c)
            val req = c.read<ConsentReq>()
            consents.getOrPut(cg) { HashMap() }[req.kind] = Consent(req.version, req.granted, now().toString())
            return ok(consentStatus(cg))
        }
        c.on("GET /v1/consents/status")?.let { return ok(consentStatus(caregiver(c))) }
        c.on("GET /v1/reviews")?.let { return ok(ReviewList(reviews[caregiver(c)].orEmpty())) }
        c.on("GET /v1/elders")?.let { caregiver(c); return ok(ElderList(elders)) }
        c.on("POST /v1/visits")?.let {
            val cg = caregiver(c)
            val v = c.read<VisitReq>()
            if (elders.none { it.id == v.elder_id }) throw Fail(404, "not_found", "대상자가 없습니다")
            visits.getOrPut(v.id) { From(cg, v) } // the same id again is the same visit
            return ok(mapOf("id" to v.id))
        }
        c.on("POST /v1/visits/*/confirm")?.let { (vid) -> return confirm(c, vid) }
        c.on("POST /v1/visits/*/share")?.let { (vid) ->
            val cg = caregiver(c)
            visit(vid, cg)
            val url = "$baseUrl/s/${newId()}"
            val res = ShareRes(url, "방문 기록을 보내 드립니다.", now().plus(Duration.ofDays(7)).toString(),
                audience = c.read<ShareReq>().audience)
            shares += From(cg, res)
            return ok(res)
        }
        c.on("GET /v1/visits/*/confirmations")?.let { (vid) ->
            visit(vid, caregiver(c))
            return ok(ConfirmationList(confirms.filter { it.visit_id == vid }))
        }
        // test server (TestOpsApi)
        c.on("GET /v1/test/status")?.let { return ok(testStatus) }
        c.on("POST /v1/test/room-info")?.let {
            val r = rooms[c.read<RoomInfoReq>().code] ?: throw Fail(404, "room_unknown")
            return ok(RoomInfo(r.kind, r.keepDays))
        }
        c.on("POST /v1/auth/room")?.let { return enterRoom(c) }
        c.on("DELETE /v1/my-records")?.let { return deleteRecords(c) }
        c.on("POST /v1/test/usage")?.let { usage += From(caregiver(c), c.read<UsageReq>()); return ok(emptyMap<String, String>()) }
        c.on("POST /v1/test/event")?.let { singleEvents += From(caregiver(c), c.read<EventReq>()); return ok(emptyMap<String, String>()) }
        c.on("POST /v1/test/events")?.let {
            val cg = caregiver(c)
            val b = c.read<EventBatchReq>()
            if (b.events.size > 200) throw Fail(413, "too_many")
            if (b.session_id.isBlank()) throw Fail(400, "bad_request", "session_id 가 없습니다")
            events += From(cg, b)
            return ok(mapOf("accepted" to b.events.size))
        }
        c.on("POST /v1/test/feedback")?.let {
            val cg = caregiver(c)
            val f = c.read<FeedbackReq>()
            if (f.text.isNullOrBlank() && f.stars == null && f.survey == null) throw Fail(400, "empty", "내용이 없습니다")
            // The same id again is the same feedback.
            if (f.id == null || feedback.none { it.body.id == f.id }) feedback += From(cg, f)
            return ok(emptyMap<String, String>())
        }
        c.on("POST /v1/test/leave")?.let {
            val cg = caregiver(c)
            rooms.values.forEach { r -> r.testers.removeAll { it.caregiverId == cg } }
            cgTokens.values.removeAll { it.caregiverId == cg }
            return ok(emptyMap<String, String>())
        }
        throw Fail(404, "not_found", "${c.method} ${c.path}")
    }

    @kotlinx.serialization.Serializable private class Tok(val token: String)

    // ---- memo backend ----
    private fun user(c: Call): UserDto {
        val token = c.bearer() ?: throw Fail(401, "unauthorized", "로그인이 필요합니다")
        val s = sessions[token] ?: throw Fail(401, "unauthorized", "로그인이 필요합니다")
        if (!s.expiresAt.isAfter(now())) throw Fail(401, "session_expired", "로그인이 끝났습니다")
        if (s.expiresAt.isBefore(now().plus(renewWithin))) {
            // The old token stays good until it ends, so calls already under way still pass.
            val renewed = newSession(s.user)
            c.extra["x-session-token"] = renewed.token
            c.extra["x-session-expires-at"] = renewed.expiresAt
        }
        return s.user
    }

    private fun newSession(u: UserDto): SessionDto {
        val token = "s-${newId()}"
        val exp = now().plus(sessionTtl)
        sessions[token] = Session(u, exp)
        return SessionDto(token, exp.toString(), u)
    }

    private fun appLogin(c: Call, provider: String): Reply {
        val (p, who) = issued[c.read<AppLoginBody>().token] ?: throw Fail(401, "invalid_token", "로그인 토큰이 맞지 않습니다")
        if (p != provider) throw Fail(401, "invalid_token", "로그인 토큰이 맞지 않습니다")
        return ok(newSession(UserDto("$provider:$who", provider, who)))
    }

    private fun webStart(c: Call, provider: String): Reply {
        val challenge = c.query["app_challenge"]?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "challenge_required")
        val code = newId()
        webCodes[code] = WebCode(provider, challenge, mockUser)
        val state = c.query["state"]?.let { "&state=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return Reply(302, "", headers = mapOf("Location" to "$baseUrl/app/login-done?code=$code$state"))
    }

    private fun exchange(c: Call, provider: String): Reply {
        val req = c.read<AppTicketBody>()
        val w = webCodes.remove(req.code)?.takeIf { it.provider == provider } ?: throw Fail(400, "invalid_code", "로그인 코드가 맞지 않습니다")
        val s256 = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(req.verifier.toByteArray(Charsets.US_ASCII)))
        if (s256 != w.challenge) throw Fail(400, "invalid_verifier", "로그인 확인값이 맞지 않습니다")
        return ok(newSession(UserDto("$provider:${w.user}", provider, w.user)))
    }

    private fun deleteAccount(c: Call): Reply {
        val u = user(c)
        if (c.read<DeleteBody>().confirm != "계정 삭제") throw Fail(400, "confirm_required", "확인 문구가 맞지 않습니다")
        val m = memos.remove(u.id)?.size ?: 0
        val f = files.values.count { it.userId == u.id }
        files.values.removeAll { it.userId == u.id }
        val s = sessions.values.count { it.user.id == u.id }
        sessions.values.removeAll { it.user.id == u.id }
        push.remove(u.id)
        c.extra.clear()
        return ok(DeleteResult(DeletedDto(m, f, s)))
    }

    private fun sync(c: Call): Reply {
        val u = user(c)
        val items = c.read<SyncRequest>().items
        if (items.size > 100) throw Fail(413, "too_many")
        val store = memos.getOrPut(u.id) { TreeMap() }
        val accepted = mutableListOf<MemoDto>(); val conflicts = mutableListOf<MemoDto>()
        for (it in items) {
            val cur = store[it.id]
            // A version not above the server's was made from a stale copy: the server's copy wins.
            if (cur != null && it.version <= cur.version) { conflicts += cur; continue }
            val at = iso(now())
            val keys = it.fileKeys ?: listOfNotNull(it.fileKey)
            val m = MemoDto(it.id, if (it.deleted) "" else it.body, keys.firstOrNull(), it.version, it.deleted,
                cur?.createdAt ?: at, at, it.pinned ?: cur?.pinned ?: false, it.tags ?: cur?.tags.orEmpty(), keys)
            store[it.id] = m
            accepted += m
        }
        return ok(SyncResultDto(accepted, conflicts))
    }

    private fun storeFile(userId: String, key: String, type: String, bytes: ByteArray): Reply {
        files[key] = StoredFile(userId, type, bytes)
        return ok(FileInfoDto(key, type, bytes.size))
    }

    // ---- record store / test server ----
    private fun newCaregiverToken(caregiverId: String): Pair<String, Instant> {
        val token = "cg-${newId()}"
        val exp = now().plus(caregiverTtl)
        cgTokens[token] = CgToken(caregiverId, exp)
        return token to exp
    }

    private fun caregiver(c: Call): String {
        val t = c.bearer()?.let { cgTokens[it] } ?: throw Fail(401, "unauthorized", "다시 들어와 주세요")
        if (!t.expiresAt.isAfter(now())) throw Fail(401, "keep_ended", "보관 기간이 끝났습니다")
        if (testStatus.phase == "locked") throw Fail(403, "test_ended", "테스트가 끝났습니다")
        return t.caregiverId
    }

    private fun visit(id: String, cg: String): VisitReq =
        visits[id]?.takeIf { it.caregiverId == cg }?.body ?: throw Fail(404, "not_found", "방문이 없습니다")

    private fun consentStatus(cg: String): ConsentStatus {
        val mine = consents[cg].orEmpty()
        fun part(kind: String) = mine[kind].let { ConsentPart(it != null && it.granted && it.version == consentVersion, it?.at) }
        val first = part("first"); val upload = part("upload")
        return ConsentStatus(consentVersion, first, upload,
            listOfNotNull("first".takeIf { !first.ok }, "upload".takeIf { !upload.ok }), cg)
    }

    private fun confirm(c: Call, vid: String): Reply {
        val cg = caregiver(c)
        visit(vid, cg)
        val req = c.read<ConfirmReq>()
        val key = c.ex.requestHeaders.getFirst("Idempotency-Key") ?: req.record_id
        // A record already received is answered with what was stored, not stored twice.
        confirms.firstOrNull { it.record_id == key }?.let { return ok(it) }
        if (!consentStatus(cg).upload.ok) throw Fail(403, "consent_required", "기록 올리기 동의가 필요합니다")
        val before = confirms.lastOrNull { it.visit_id == vid }
        val changed = req.items.filter { i -> before?.items?.none { it.item == i.item && it.text == i.text } ?: true }.map { it.item }
        val stored = Confirmation(key, vid, (before?.version ?: 0) + 1, req.change_flag, req.role, cg,
            now().toString(), changed, req.items, req.evidence)
        confirms += stored
        reviews[cg]?.replaceAll { if (it.visit_id == vid && it.done_record_id == null) it.copy(done_record_id = key) else it }
        return ok(stored)
    }

    private fun enterRoom(c: Call): Reply {
        val req = c.read<RoomEnterReq>()
        val r = rooms[req.code] ?: throw Fail(404, "room_unknown", "방 코드가 없습니다")
        if (testStatus.phase == "locked") throw Fail(403, "test_ended", "테스트가 끝났습니다")
        if (r.locked) throw Fail(403, "room_locked", "방이 잠겼습니다")
        val known = r.testers.firstOrNull { it.phone4 == req.phone4 }
        val t = if (req.mode == "return") {
            known ?: throw Fail(404, "not_found", "이 번호로 들어온 기록이 없습니다")
        } else {
            if (req.consent != true) throw Fail(400, "consent_required", "동의가 필요합니다")
            if (r.keepDays != null && req.keep_days == null) throw Fail(400, "keep_days_required")
            if (r.keepDays != null && req.keep_days != r.keepDays) throw Fail(409, "keep_days_changed")
            if (known != null) throw Fail(409, "phone_taken", "이미 쓰인 번호입니다")
            if (r.testers.size >= r.capacity) throw Fail(409, "entry_full", "방이 찼습니다")
            Tester("t-${newId()}", "cg-${newId()}", req.phone4, req.name, req.device).also { r.testers += it }
        }
        // A name someone else in the room already has gets a number after it, and only then is assigned_name sent.
        val same = r.testers.takeWhile { it !== t }.count { it.name != null && it.name == t.name }
        val assigned = t.name?.takeIf { same > 0 }?.let { "$it${same + 1}" }
        val (token, exp) = newCaregiverToken(t.caregiverId)
        return ok(RoomToken(token, t.id, t.caregiverId, r.kind, r.label, exp.toString(), r.keepDays,
            r.keepDays?.let { now().plus(Duration.ofDays(it.toLong())).toString() }, assigned,
            req.device != null && req.device == t.device, t.name))
    }

    private fun deleteRecords(c: Call): Reply {
        val cg = caregiver(c)
        if (c.read<DeleteRecordsReq>().confirm != "기록 삭제") throw Fail(400, "confirm_required", "확인 문구가 맞지 않습니다")
        val vs = visits.values.filter { it.caregiverId == cg }.map { it.body.id }.toSet()
        visits.keys -= vs
        val cs = confirms.count { it.confirmed_by == cg }; confirms.removeAll { it.confirmed_by == cg }
        val ss = shares.count { it.caregiverId == cg }; shares.removeAll { it.caregiverId == cg }
        val es = events.filter { it.caregiverId == cg }.sumOf { it.body.events.size } + singleEvents.count { it.caregiverId == cg }
        events.removeAll { it.caregiverId == cg }; singleEvents.removeAll { it.caregiverId == cg }
        return ok(DeletedRecordsDto(DeletedRecords(vs.size, cs, 0, ss, es)))
    }

    companion object {
        /** Starts a server on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int = 0): BackendServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val server = BackendServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        private fun now(): Instant = Instant.now()
        private fun newId(): String = UUID.randomUUID().toString().replace("-", "")
        private val ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        private fun iso(t: Instant): String = ISO_MILLIS.format(t)
    }
}
