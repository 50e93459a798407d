/*
 * Assembles the app's shared objects by hand and owns the lifecycle of the account session, the
 * separate caregiver login, and the local stores they guard. Most stores are lazy properties over
 * private SharedPreferences files or the two Room databases, and many preference values are
 * encrypted with the caregiver cipher. The carry-over flow sits in the middle: while it is stuck,
 * record sending, usage flushing and feedback sending all hold back. Caregiver expiry, consent
 * changes and the logout paths each clear a different set of these stores, in a set order.
 */
package app.welrerex

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent
import androidx.room.Room
import app.welrerex.auth.LoginProvider
import app.welrerex.auth.MockLoginProvider
import app.welrerex.auth.WebLoginFlow
import app.welrerex.auth.WebWindowLogin
import app.welrerex.data.AppDb
import app.welrerex.data.Converters
import app.welrerex.data.DraftCipher
import app.welrerex.data.EncryptedMemoDao
import app.welrerex.data.MIGRATION_1_2
import app.welrerex.data.MIGRATION_2_3
import app.welrerex.data.RECORDS_MIGRATION_1_2
import app.welrerex.data.RecordDb
import app.welrerex.data.RoomRecordStore
import app.welrerex.data.draftCipherFor
import app.welrerex.draft.AiOff
import app.welrerex.draft.AiPolisher
import app.welrerex.draft.DraftAssets
import app.welrerex.draft.Roles
import app.welrerex.draft.SetupStore
import app.welrerex.listen.Listener
import app.welrerex.net.AndroidNetworkMonitor
import app.welrerex.net.CareApi
import app.welrerex.net.DeletedDto
import app.welrerex.net.HttpApi
import app.welrerex.net.NetworkMonitor
import app.welrerex.notice.Notices
import app.welrerex.ops.ErrorReporter
import app.welrerex.ops.UpdateGate
import app.welrerex.ops.UpdateState
import app.welrerex.push.NoPush
import app.welrerex.push.PushTokenSource
import app.welrerex.record.ButtonIds
import app.welrerex.record.CarryFlow
import app.welrerex.record.Carryover
import app.welrerex.record.ConfirmRules
import app.welrerex.record.DeviceMark
import app.welrerex.record.FeedbackOutbox
import app.welrerex.record.FeedbackReq
import app.welrerex.record.FeedbackResult
import app.welrerex.record.JournalAutosave
import app.welrerex.record.KeptConfirm
import app.welrerex.record.LateWhy
import app.welrerex.record.LockedStore
import app.welrerex.record.Outbox
import app.welrerex.record.PersonMarks
import app.welrerex.record.PromoFrom
import app.welrerex.record.RecordApi
import app.welrerex.record.RecordFlow
import app.welrerex.record.Rounds
import app.welrerex.record.ServerClock
import app.welrerex.record.StuckAlert
import app.welrerex.record.TestOpsApi
import app.welrerex.record.TestStatus
import app.welrerex.record.Unsent
import app.welrerex.record.UsageGate
import app.welrerex.record.UsageLog
import app.welrerex.recorder.core.WakeName
import app.welrerex.session.KeystoreCipher
import app.welrerex.session.Session
import app.welrerex.session.SessionStore
import app.welrerex.session.TokenCipher
import app.welrerex.sync.MemoRepository
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 앱 의존성 (최소 수동 DI).
 * 로그아웃 시 로컬 DB/세션을 모두 비운다.
 */
class Graph(
    private val context: Context,
    val baseUrl: String = BuildConfig.API_BASE_URL,
    cipher: TokenCipher = KeystoreCipher(),
    val db: AppDb = Room.databaseBuilder(context, AppDb::class.java, "memos.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .addTypeConverter(Converters())
        .build(),
    val network: NetworkMonitor = AndroidNetworkMonitor(context),
    val push: PushTokenSource = NoPush,
    providersOverride: Map<String, LoginProvider>? = null,                    // 테스트용 주입. null 이면 전부 MockLoginProvider
    webProvidersOverride: Set<String>? = null,                                // 웹 로그인 제공자 주입. null 이면 "band"
    val openBrowser: (Activity, String) -> Unit = { a, url ->                 // 소셜 로그인 공용 브라우저 오프너
        CustomTabsIntent.Builder().build().launchUrl(a, Uri.parse(url))
    },
    /** 로컬 메모·기록을 암호화할 키. 기본은 cipher 에서 만든다. */
    val draftCipher: DraftCipher = draftCipherFor(cipher),
    /** 네트워크 API 를 주입한다. null 이면 HttpApi. */
    apiFactory: ((() -> String?) -> CareApi)? = null,
) {
    /** 마지막 피드백 전송 실패 사유. */
    @Volatile internal var feedbackWhy: String? = null
    /** role 별 흐름 캐시. */
    @Volatile private var flowFor: Pair<String, RecordFlow>? = null

    // The session is read once when the graph is built. Later changes must go through setSession
    // so that memory and storage stay in step.
    val sessions = SessionStore(context.getSharedPreferences("session", Context.MODE_PRIVATE), cipher)
    @Volatile var session: Session? = sessions.load()
        private set

    // Both API variants take a token supplier, not a token, so each request reads the current
    // session. HttpApi also gets a renewal callback that routes through renewToken.
    val api: CareApi = apiFactory?.invoke { session?.token }
        ?: HttpApi(baseUrl, { session?.token }, { t, _ -> renewToken(t) })

    // Memos pass through draftCipher before reaching the Room DAO. The repository stays private
    // and is exposed only through repository while a session exists.
    val memoDao = EncryptedMemoDao(db.memos(), draftCipher)
    private val repo = MemoRepository(memoDao, api)

    /** 제공자별 구현. 기본은 MockLoginProvider. */
    val providers: Map<String, LoginProvider> = providersOverride
        ?: if (BuildConfig.AUTH_MODE != "mock") realLoginProviders(buildConfigKeys()) else TOKEN_PROVIDERS.associateWith { MockLoginProvider(it, BuildConfig.MOCK_OAUTH_URL) }

    /** 웹 로그인 제공자. 기본은 "band". */
    val webProviders: Set<String> = webProvidersOverride ?: setOf("band")

    /** 전체 로그인 수단 = 토큰 + 웹창. */
    val loginOptions: Set<String> get() = providers.keys + webProviders

    val webLogin: WebLoginFlow = WebLoginFlow(WebWindowLogin(baseUrl))

    internal val caregiverPrefs = context.getSharedPreferences("caregiver", Context.MODE_PRIVATE)

    internal val caregiverCipher = cipher
    // A stored token that fails to decrypt becomes null, so the caregiver is treated as signed out
    // rather than the app failing at startup.
    @Volatile var caregiverToken: String? = caregiverPrefs.getString("t", null)?.let { runCatching { caregiverCipher.decrypt(it) }.getOrNull() }
        private set

    /** 서버 시각 오차를 저장해 앱 시작 때 복원한다. */
    private val clockPrefs = context.getSharedPreferences("server_clock", Context.MODE_PRIVATE)

    // ServerClock is shared state. The saved skew is restored before the listener is attached, and
    // each later change is written with apply, so it persists asynchronously.
    init {
        ServerClock.restore(clockPrefs.getLong("skew_ms", 0))
        ServerClock.onChange = { v -> clockPrefs.edit().putLong("skew_ms", v).apply() }
    }

    /**
     * 간병인 경계를 넘는 미전송 기록 보관소.
     * 읽기 실패는 carry_unreadable 로 알린다.
     */
    val carryover: Carryover by lazy {
        // This write path uses commit, so it writes synchronously and returns whether it
        // succeeded, unlike the apply calls used elsewhere. A null value removes the key.
        val p = context.getSharedPreferences("carryover", Context.MODE_PRIVATE)
        // Carryover events and unreadable-store problems both end up in carryNote, which queues
        // them for takeCarryNotes.
        Carryover(
            store = LockedStore(
                read = { p.getString(it, null) },
                write = { k, v -> p.edit().also { e -> if (v == null) e.remove(k) else e.putString(k, v) }.commit() },
                open = caregiverCipher::decrypt,
                lock = caregiverCipher::encrypt,
                key = "c",
                onBad = { carryNote("carry_unreadable", null) },
            ),
            note = ::carryNote,
        )
    }

    /** 보고 대기 중인 이월 관련 신호(최대 20개). */
    private val carryNotes = ConcurrentLinkedQueue<Pair<String, String?>>()

    // Snapshots everything not yet delivered: kept records as KeptConfirm entries, queued feedback
    // with its timestamps, and the usage log.
    internal fun unsentNow(): Unsent = Unsent(
        recordStore.all().map { KeptConfirm(it.recordId, it.visitId, it.body) },
        feedbackOutbox.items(),
        usageLog.snapshot(),
        feedbackOutbox.times(),
    )

    // The queue holds at most 20 notes. For example, with 20 already queued, a 21st is dropped
    // until takeCarryNotes drains the queue.
    internal fun carryNote(name: String, value: String?) {
        if (carryNotes.size < 20) carryNotes.add(name to value)
    }

    // Polls until the queue returns null, so each note is handed out once and the queue ends up
    // empty.
    fun takeCarryNotes(): List<Pair<String, String?>> = generateSequence { carryNotes.poll() }.toList()

    val carryFlow: CarryFlow by lazy { CarryFlow(carryover, GraphCarryPorts(this)) }

    // The alert reports through event, which sends only for testers.
    private val stuckAlert = StuckAlert { event("error", "carry_stuck") }

    // Checked by RecordFlow's canSend, flushUsage, sendFeedback and flushFeedback, so one stuck
    // carry-over pauses all outgoing traffic.
    val carryStuck: Boolean get() = carryFlow.stuck

    /** 진입 시 이월분을 복원하고 (복원 수, 지연 ms) 를 돌려준다. */
    fun restoreCarry(owner: String?): Pair<Int, Long> {
        // Entering records a carry_stuck note when the flow is stuck and passes the owner and
        // stuck state to the alert. The caller gets only the count and the delay.
        val r = carryFlow.enter(owner)
        if (r.stuck) carryNote("carry_stuck", null)
        stuckAlert.onEnter(owner.orEmpty(), r.stuck)
        return r.restored to r.lateMs
    }

    fun adoptCaregiverId(fromServer: String?) {
        // The id is stored only when CarryFlow.adopt returns a value. Whether a caregiver token is
        // held is passed in as part of that decision.
        CarryFlow.adopt(caregiverId, fromServer, caregiverToken != null)?.let { setCaregiverId(it) }
    }

    fun forgetUnsent() { carryFlow.forget(caregiverId) }

    val rounds: Rounds by lazy { Rounds(GraphRoundsLogStore(context.getSharedPreferences("rounds", Context.MODE_PRIVATE))) }

    // Stored under "rd", which setCaregiverToken(null) removes along with the other caregiver
    // keys.
    var roundLogged: Boolean
        get() = caregiverPrefs.getBoolean("rd", false)
        set(v) { caregiverPrefs.edit().putBoolean("rd", v).apply() }

    // With keepUnsent, memos are swept instead of clearing every table, and the feedback outbox
    // survives. With keepProfile, the setup store drops only its records. The pending-elder entry
    // and the journal autosave are always cleared.
    fun wipeLocalRecords(keepProfile: Boolean = false, keepUnsent: Boolean = false) {
        recordDb.let { if (keepUnsent) it.dao().sweepMemos(Long.MAX_VALUE) else it.clearAllTables() }
        caregiverPrefs.edit().remove("pe").apply()
        if (!keepUnsent) feedbackOutbox.clear()
        journalAutosave.clear()
        setupStore.let { if (keepProfile) it.clearRecords() else it.clear() }
        runCatching { Notices.clearPending(context) }
    }

    // Keeps both the profile and unsent data, so only delivered phone-side records are removed.
    fun deletePhoneRecords() { wipeLocalRecords(true, true) }

    /** 보관 기간이 끝난 간병인을 지운다. */
    fun caregiverClear() {
        // The reset callback receives kept and does the local cleanup inside carryFlow.reset.
        carryFlow.reset(caregiverId) { kept ->
            setCaregiverToken(null)
            consentedVersion = null
            // When kept is true, every record table is cleared. Otherwise only memos are swept,
            // and any failure there is ignored.
            if (kept) recordDb.clearAllTables()
            else runCatching { recordDb.dao().sweepMemos(Long.MAX_VALUE) }
            journalAutosave.clear()
            setupStore.clear()
            runCatching { Notices.clearPending(context) }
        }
    }

    // The token is cleared first, which also removes role, room, caregiver id and pending elder.
    // Consent and usage are then reset before the full local wipe.
    fun wipeCaregiver() {
        setCaregiverToken(null)
        consentedVersion = null
        usageLog.clear()
        wipeLocalRecords()
    }

    /** v2 기록 DB. 메모 DB와 분리한다. */
    val recordDb: RecordDb by lazy {
        // Kept in records.db, a separate file from memos.db, so record wipes never touch memo
        // tables.
        Room.databaseBuilder(context, RecordDb::class.java, "records.db").addMigrations(RECORDS_MIGRATION_1_2).build()
    }

    val recordStore: RoomRecordStore by lazy { RoomRecordStore(recordDb.dao(), draftCipher) }

    // Reads caregiverToken on each call, so the API follows login and logout without being
    // rebuilt.
    val recordApi: RecordApi by lazy { RecordApi(baseUrl, { caregiverToken }) }

    val banned: List<String> by lazy { DraftAssets.banned(context) }

    val aiPolisher: AiPolisher = AiOff

    val roles: Roles by lazy { DraftAssets.roles(context) }

    val role: String? get() = caregiverPrefs.getString("role", null)

    // Picking a role also removes "inst" in the same edit.
    fun setRole(role: String) { caregiverPrefs.edit().remove("inst").putString("role", role).apply() }

    val needsRole: Boolean get() = roles.needsRepick(role)

    val journalAutosave: JournalAutosave by lazy { JournalAutosave(GraphJournalAutosaveLogStore(context.getSharedPreferences("journal_autosave", Context.MODE_PRIVATE), this)) }

    val setupStore: SetupStore by lazy { SetupStore(GraphSetupStoreLogStore(context.getSharedPreferences("elder_setup", Context.MODE_PRIVATE), this)) }

    // Reads as an empty string when no room is stored.
    var room: String
        get() = caregiverPrefs.getString("room", "") ?: ""
        set(v) { caregiverPrefs.edit().putString("room", v).apply() }

    fun setPendingElder(visitId: String, key: String) {
        // The visit id and key are joined with a newline and encrypted together, so a key is
        // always bound to the visit it was saved for.
        caregiverPrefs.edit().putString("pe", caregiverCipher.encrypt(visitId + "\n" + key)).apply()
    }

    /** 같은 visitId 로 저장된 대기 키만 돌려준다. */
    fun pendingElder(visitId: String): String? =
        caregiverPrefs.getString("pe", null)
            ?.let { runCatching { caregiverCipher.decrypt(it) }.getOrNull() }
            ?.split("\n", limit = 2)
            ?.takeIf { it.size == 2 && it[0] == visitId }
            ?.get(1)

    // Clamped on both read and write with a default of 1. Setting 7 stores 3, and a stored -2
    // reads back as 0.
    var textStep: Int
        get() = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt("text_step", 1).coerceIn(0, 3)
        set(v) { context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putInt("text_step", v.coerceIn(0, 3)).apply() }

    /** 현재 역할의 RecordFlow. 역할이 바뀌면 새로 만든다. */
    private fun flow(): RecordFlow {
        // With no role saved, the default role is used. The cache holds one flow, so switching
        // roles rebuilds it and switching back rebuilds it again.
        val r = role ?: roles.defaultRole
        flowFor?.let { if (it.first == r) return it.second }
        // The outbox shares the record store with the flow. Late sends are logged to usageLog, and
        // sending is refused while carry-over is stuck.
        return RecordFlow(
            recordApi,
            DraftAssets.drafter(context, r),
            ConfirmRules(banned),
            recordStore,
            Outbox(recordStore, System::currentTimeMillis),
            CONSENT_VERSION,
            role = r,
            onLate = { id, why, ms -> usageLog.late(why, ms, id) },
            canSend = { !carryStuck },
            whys = lateWhys,
        ).also { flowFor = r to it }
    }

    val lateWhys: LateWhy by lazy { LateWhy(GraphLateWhysLogStore(context.getSharedPreferences("late_why", Context.MODE_PRIVATE))) }

    private val personPrefs = context.getSharedPreferences("person", Context.MODE_PRIVATE)

    /** PersonMarks 가 쓰는 저장소 포트. */
    private val personPorts = object : PersonMarks.Ports {
        // The last person is stored encrypted. Assigning null removes the key, and a value that
        // cannot be decrypted reads as null.
        override var lastPerson: String?
            get() = personPrefs.getString("p", null)?.let { runCatching { caregiverCipher.decrypt(it) }.getOrNull() }
            set(v) { personPrefs.edit().apply { if (v == null) remove("p") else putString("p", caregiverCipher.encrypt(v)) }.apply() }

        // Each mark maps to one stored flag, except WAKE_ENROLL, which clears the listener's
        // templates and ignores any failure.
        override fun clear(mark: PersonMarks.Mark) {
            when (mark) {
                PersonMarks.Mark.SURVEY_DONE -> surveyDone = false
                PersonMarks.Mark.FEEDBACK_ONCE -> feedbackOnce = false
                PersonMarks.Mark.WAKE_ENROLL -> runCatching { Listener.clearTemplates() }
            }
        }
    }

    val usageLog: UsageLog by lazy {
        // allowed is a lambda, so consent, tester and login changes take effect without rebuilding
        // the log.
        UsageLog(GraphUsageLogStore(context.getSharedPreferences("usage_log", Context.MODE_PRIVATE)), gate = { usageAllowed }, button = { k, n, v -> buttonIds.of(k, n, v) })
    }

    /** 버튼 식별자 asset. 읽지 못하면 null 로 만든다. */
    val buttonIds: ButtonIds by lazy {
        // A missing or unreadable asset yields ButtonIds(null) instead of an exception.
        ButtonIds(runCatching { context.assets.open("usage/buttons.json").bufferedReader().use { it.readText() } }.getOrNull())
    }

    val feedbackOutbox: FeedbackOutbox by lazy {
        FeedbackOutbox(GraphFeedbackLogStore(context.getSharedPreferences("feedback_outbox", Context.MODE_PRIVATE), this))
    }

    val errors = ErrorReporter(File(context.filesDir, "errors"), context.getSharedPreferences("errors", Context.MODE_PRIVATE), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")

    val repository: MemoRepository? get() = session?.let { repo }

    /** 시작 때 한 번: 쌓인 오류 보고를 보낸다. 옛 메모 봉인은 화면의 sealLegacyAndCheckUpdate 가 한다. */
    suspend fun setup() = flushErrors(this)

    // Does nothing when signed out. Otherwise the refreshed token is persisted through setSession.
    fun renewToken(t: String) { session?.let { setSession(it.copy(token = t)) } }

    val caregiverId: String? get() = caregiverPrefs.getString("cg", null)?.let { runCatching { caregiverCipher.decrypt(it) }.getOrNull() }
    fun setCaregiverId(id: String) { caregiverPrefs.edit().putString("cg", caregiverCipher.encrypt(id)).apply() }

    fun setCaregiverToken(t: String?, expiresAt: String? = null) {
        // Signing out removes every caregiver key in one edit. Signing in stores the encrypted
        // token and writes "exp" only when an expiry is given, so an earlier expiry stays
        // otherwise. The field is updated after apply is called.
        caregiverPrefs.edit().also { e -> if (t == null) { e.remove("t"); e.remove("exp"); e.remove("role"); e.remove("inst"); e.remove("room"); e.remove("pe"); e.remove("cg"); e.remove("rd") } else { e.putString("t", caregiverCipher.encrypt(t)); if (expiresAt != null) e.putString("exp", expiresAt) } }.apply(); caregiverToken = t
    }

    /** 간병인 토큰이 만료되었으면 토큰과 로컬 기록을 정리하고 true 를 돌려준다. */
    @Synchronized
    fun sweepExpired(now: Instant = ServerClock.now()): Boolean {
        // A missing or unparsable expiry returns false, so the token never expires here.
        val exp = caregiverPrefs.getString("exp", null)?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        // Expiry is inclusive: when now equals exp, the sweep proceeds.
        if (now.isBefore(exp)) return false
        caregiverClear()
        return true
    }

    /** 기기 표식. ANDROID_ID 로 만들고, 못 읽으면 저장해 둔 표식을 쓴다. */
    val deviceMark: String by lazy {
        val p = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        // Prefers a mark derived from ANDROID_ID. If that throws or yields nothing, it keeps or
        // creates a stored mark and writes it back, so the fallback stays stable across launches.
        runCatching { DeviceMark.fromPhoneId(phoneId()) }.getOrNull()
            ?: DeviceMark.keepOrNew(p.getString("m", null))
                .also { p.edit().putString("m", it).apply() }
    }

    private fun phoneId(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val testOps: TestOpsApi by lazy { TestOpsApi(baseUrl, { caregiverToken }) }

    private val testPrefs = context.getSharedPreferences("test", Context.MODE_PRIVATE)

    // Status is stored in the encoded form testOps produces and decoded on read.
    fun lastTestStatus(): TestStatus? = testOps.decode(testPrefs.getString("status", null))
    fun saveTestStatus(s: TestStatus) { testPrefs.edit().putString("status", testOps.encode(s)).apply() }

    // Gates usage, event, feedback flushing and wake-name reports.
    var isTester: Boolean
        get() = testPrefs.getBoolean("tester", false)
        set(v) { testPrefs.edit().putBoolean("tester", v).apply() }

    fun enteredAs(caregiverId: String?): Boolean = PersonMarks.onEnter(personPorts, caregiverId)

    /** 테스터일 때 간병인·이름당 한 번만 호출어 이름을 피드백으로 보낸다. */
    fun reportWakeName(name: String) {
        val w = PersonMarks.WakeName
        val who = this.caregiverId
        val last = personPrefs.getString("wn", null)?.let { runCatching { caregiverCipher.decrypt(it) }.getOrNull() }
        // Reports only for a logged-in tester, and only when WakeName.due says this caregiver and
        // name differ from the last report.
        if (!isTester || caregiverToken == null || !w.due(last, who, name)) return
        // The name is trimmed and cut to its first 6 characters. A send failure is swallowed.
        runCatching { sendFeedback(FeedbackReq("wake_name", "writer", name.trim().take(WakeName.MAX_LEN))) }
        // The key is saved whether or not the send succeeded, so the same name is not reported
        // again.
        personPrefs.edit().putString("wn", caregiverCipher.encrypt(w.key(who, name))).apply()
    }

    var promoFrom: String? get() = PromoFrom.parse(testPrefs.getString("pf", null))
        set(v) {
            testPrefs.edit().also { e -> if (v == null) e.remove("pf") else e.putString("pf", v) }.apply()
        }

    var surveyDone: Boolean get() = testPrefs.getBoolean("survey", false)
        set(v) { testPrefs.edit().putBoolean("survey", v).apply() }

    var eduBadge: Boolean get() = testPrefs.getBoolean("edu", false)
        set(v) { testPrefs.edit().putBoolean("edu", v).apply() }

    // A no-op for non-testers. Errors from the test API are swallowed.
    fun usage(feature: String) {
        if (!isTester) return
        runCatching { testOps.usage(feature) }
    }

    fun event(kind: String, name: String) {
        if (!isTester) return
        // 이름은 소문자·[a-z0-9_] 32자로 정규화한다.
        runCatching { testOps.event(kind, name.lowercase().replace(Regex("[^a-z0-9_]"), "_").take(32).ifEmpty { "unknown" }) }
    }

    /** 오류 코드를 테스터 이벤트로 알린다. */
    suspend fun reportError(area: String, code: String) = logErrorEvent(this, code)

    var consentedVersion: String?
        get() = testPrefs.getString("consent_v", null)
        set(v) {
            testPrefs.edit().also { e -> if (v == null) e.remove("consent_v") else e.putString("consent_v", v) }.apply()
        }

    // Combines tester status, caregiver login and the stored consent version checked against the
    // current one.
    val usageAllowed: Boolean get() = UsageGate.allowed(isTester, caregiverToken != null, consentedVersion, CONSENT_VERSION)

    fun markConsent(firstOk: Boolean, withdrawn: Boolean = false) {
        // afterConsent runs only when the stored version actually changes, so repeated agreement
        // does not replay carry-over work.
        if (firstOk) {
            val was = consentedVersion
            consentedVersion = CONSENT_VERSION
            if (was != CONSENT_VERSION) runCatching { carryFlow.afterConsent(caregiverId) }
        } else {
            consentedVersion = null
            // A withdrawal wipes the usage log. A plain refusal hands carry-over to beforeConsent.
            if (withdrawn) {
                usageLog.clear()
            } else {
                carryFlow.beforeConsent(caregiverId)
            }
        }
    }

    // Returns 0 without sending when usage is not allowed or carry-over is stuck. Any non-2xx
    // batch status records a hold reason derived from the status.
    fun flushUsage(force: Boolean = false): Int = if (usageAllowed && !carryStuck)
        usageLog.flushAll(force) { b ->
            testOps.events(b) { status ->
                if (status !in 200..299) usageLog.holdWhy(UsageLog.whyOf(status))
            }
        }
    else 0

    /** 이월이 막혀 있으면 큐에만 넣고, 아니면 바로 보낸다. */
    fun sendFeedback(req: FeedbackReq): FeedbackResult = if (carryStuck) { feedbackOutbox.put(req); FeedbackResult.QUEUED }
    else feedbackOutbox.submit(req) { f ->
        val r = runCatching { testOps.feedbackStatus(f) }
        // Only the first failure reason is kept until a flush empties the outbox. A network
        // failure becomes "offline" and is rethrown to submit through getOrThrow.
        if (r.isFailure && feedbackWhy == null) feedbackWhy = "offline"
        r.getOrThrow().also { if (it !in 200..299 && feedbackWhy == null) feedbackWhy = UsageLog.whyOf(it) }
    }

    fun flushFeedback(): Map<FeedbackResult, Int> {
        // Returns an empty map unless a logged-in tester has pending items and carry-over is not
        // stuck.
        if (!isTester || caregiverToken == null || carryStuck || feedbackOutbox.pending() == 0) return emptyMap()
        // Late items are logged with the current failure reason, or "other" if none. Each non-2xx
        // status replaces that reason, and the reason is reset once nothing is pending.
        return feedbackOutbox.flush(onLate = { f, ms -> usageLog.late(feedbackWhy ?: "other", ms, f.record_id) }) { f ->
            testOps.feedbackStatus(f).also { st -> feedbackWhy = if (st in 200..299) feedbackWhy else UsageLog.whyOf(st) }
        }.also { if (feedbackOutbox.pending() == 0) feedbackWhy = null }

    }

    var feedbackOnce: Boolean get() = testPrefs.getBoolean("fb_once", false)
        set(v) { testPrefs.edit().putBoolean("fb_once", v).apply() }

    // Null without a caregiver token. Otherwise it returns the flow cached for the current role.
    val recordFlow: RecordFlow? get() = if (caregiverToken != null) flow() else null

    suspend fun checkUpdate(current: Int = BuildConfig.VERSION_CODE): UpdateState {
        // A timeout after 3 seconds or any failure passes a null config to UpdateGate.decide.
        val cfg = runCatching { withTimeout(3_000) { api.appConfig() } }.getOrNull()
        return UpdateGate.decide(current, cfg)
    }

    suspend fun registerPush(): Boolean {
        // Without a push token, it reports false and makes no request.
        val tok = push.token() ?: return false
        return runCatching { api.registerPush(tok) }.isSuccess
    }

    // Saves to storage before updating the field that token suppliers read.
    fun setSession(s: Session) { sessions.save(s); session = s }

    /** 서버의 모든 세션을 폐기하고 이 기기를 비운다. */
    suspend fun logoutAll(): Int {
        // If the server call throws, the exception propagates and nothing local is cleared.
        val n = api.logoutAll()
        sessions.clear(); session = null; clearDevice()
        return n
    }

    /** 계정을 삭제하고 이 기기를 비운다. */
    suspend fun deleteAccount(): DeletedDto {
        // As with logoutAll, local data is cleared only after the server call returns.
        val r = api.deleteAccount()
        sessions.clear(); session = null; clearDevice()
        return r
    }

    /** 푸시 해제·서버 로그아웃은 실패해도 진행하고, 로컬은 항상 비운다. */
    suspend fun logout() {
        // Push unregistering and server logout may fail; the session and device data are still
        // cleared.
        runCatching { push.token()?.let { api.unregisterPush(it) } }
        runCatching { api.logout() }
        sessions.clear(); session = null
        clearDevice()
    }

    /** 기기에 남은 로컬 데이터를 모두 비운다. */
    private suspend fun clearDevice() {
        // Not wrapped, so a failure here stops the remaining cleanup.
        repo.clearLocal()                                        // 로컬 DB 비움
        runCatching { withContext(Dispatchers.IO) { recordDb.clearAllTables() } }
        runCatching { Notices.clearPending(context) }
        runCatching { journalAutosave.clear() }
        runCatching { setupStore.clear() }
        // The carry flow forgets all owners and "prev_owner" is removed, so the next login starts
        // without a previous-owner comparison.
        runCatching { rounds.clear(); carryFlow.forget(owner = null); caregiverPrefs.edit().remove("prev_owner").apply() }
        runCatching { PersonMarks.forgetAll(personPorts) }
        runCatching { carryover.clear() }
        // Runs after every encrypted store has been cleared, and its failure is not caught.
        draftCipher.destroy()
        File(context.filesDir, "photos").deleteRecursively()
        setCaregiverToken(null)
        // Clears the record database a second time, after the caregiver token has been removed.
        runCatching { withContext(Dispatchers.IO) { recordDb.clearAllTables() } }
    }
}
