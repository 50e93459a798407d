/*
 * Runs RecordActivity under Robolectric on a 411×1600 dp screen against a BackendServer whose
 * default room keeps records for 30 days. Before each test a new WorkManager, server and Graph are
 * set up and the Graph is assigned to the app. entered() then sets the caregiver, consent and
 * setup directly on the graph, so a test can begin at the stage it checks. Helpers wait for tagged
 * nodes and scroll before tapping, and until() drains the main looper between polls. The mic tests
 * push synthetic PCM through a queue read by ShadowAudioRecord under ListenService.
 */
package app.welrerex

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import app.welrerex.draft.ElderSetup
import app.welrerex.draft.Guardian
import app.welrerex.draft.GuardianAnswers
import app.welrerex.draft.InputMode
import app.welrerex.listen.AutoFlowHook
import app.welrerex.listen.ListenService
import app.welrerex.listen.Listener
import app.welrerex.notice.Notices
import app.welrerex.record.RoomCode
import app.welrerex.recorder.core.Tones
import app.welrerex.recorder.core.WakeCalibration
import app.welrerex.stubs.BackendServer
import app.welrerex.stubs.install
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The visit-record app as RecordActivity joins it, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RecordActivityTest {
    /**
     * An empty rule: activities are launched by ActivityScenario, and the rule only finds their
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as WelrerexApp
    private lateinit var server: BackendServer
    private lateinit var graph: Graph

    @Before fun setUp() {
        // The keystore set-up runs first, before the Graph below is built.
        install()
        // No WorkManager start-up provider runs under Robolectric: each test gets its own, bound to this app.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        server = BackendServer.start()
        // The default room must exist before any test joins it through the room step.
        server.addRoom(RoomCode.DEFAULT_ROOM, keepDays = 30)
        graph = Graph(app, baseUrl = server.baseUrl)
        // The app's graph is replaced, so the activity and the test share this one instance.
        app.graph = graph
    }

    /**
     * The window-visibility property set by the feedback test is cleared here, so it never carries
     * into later tests.
     */
    @After fun tearDown() { server.stop(); System.clearProperty("robolectric.areWindowsMarkedVisible") }

    /**
     * Callers that need a clean second launch close the scenario with use.
     */
    private fun open() = ActivityScenario.launch(RecordActivity::class.java)
    /**
     * The true argument searches the unmerged tree.
     */
    private fun see(tag: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(tag: String) {
        see(tag)
        // performScrollTo throws when the node has no scrollable parent; that failure is ignored
        // and the click goes ahead.
        runCatching { compose.onNodeWithTag(tag, true).performScrollTo() }
        compose.onNodeWithTag(tag, true).performClick()
    }
    /**
     * Replacement, not appending, so passing an empty string clears the field.
     */
    private fun type(tag: String, text: String) { see(tag); compose.onNodeWithTag(tag, true).performTextReplacement(text) }
    private fun seeText(id: Int) = seeText(app.getString(id))
    private fun seeText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each poll drains the main looper first, so posted work and callbacks run before the
     * condition is checked.
     */
    private fun until(what: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** A caregiver entered by invite with a role; with [consent] the kinds are agreed, with [setup] every setup stage is done (the elder stage only with [done]). */
    private fun entered(role: String = "care_worker", consent: Boolean = true, setup: Boolean = true, done: Boolean = true) {
        // Each call adds the same invite code again, so a test may call entered twice.
        server.addInvite("INVITE01")
        val t = graph.recordApi.enter("INVITE01")
        graph.setCaregiverToken(t.token, t.expires_at)
        graph.setCaregiverId(t.caregiver_id)
        graph.setRole(role)
        graph.isTester = true
        // Consent agrees only to first and upload before marking it given.
        if (consent) { graph.recordFlow!!.agree(listOf("first", "upload")); graph.markConsent(true) }
        if (setup) {
            // Writing AutoFlowHook.LINE into its file comes before the setup stages are stored.
            File(app.filesDir, AutoFlowHook.FILE).writeText(AutoFlowHook.LINE)
            graph.setupStore.setWho("family.child")
            graph.setupStore.setProfile("age.40s", "sex.f")
            graph.setupStore.setGuardians(listOf(Guardian("김보호", "family.child")), true, GuardianAnswers("1", "1", "seq"))
            // With done false, every stage except the elder stage is stored, so the app opens on
            // the elder setup.
            if (done) graph.setupStore.markDone()
            graph.setupStore.setInput("input.keyboard")
        }
    }

    /** From the elders list: visit a new elder, type [memo], draft. */
    private fun visitAndDraft(memo: String): ActivityScenario<RecordActivity> {
        // A new elder is added each call, so the elder list always has one to tap.
        val elder = server.addElder("김할머니", 1940)
        val s = open()
        tap("elder_${elder.id}")
        type("visit_text", memo)
        tap("visit_add")
        // The memo text appearing confirms it was stored before drafting.
        seeText(memo)
        tap("visit_draft")
        // The scenario is returned so callers can close it or keep working in it.
        return s
    }

    /** Through the choice journal to the confirm step, then send with "same". */
    private fun sendRecord() = visitAndDraft("점심 식사 다 드심. 소변 1회 보심. 점심약 드심.").also {
        // The memo's three sentences fill meal, excretion and medication, so the choice journal
        // can be finished directly.
        tap("choice_done")
        tap("flag_same")
        tap("confirm_send")
        see("confirm_sent")
    }

    @Test fun gateFetchesStatusAndStopsAtTheRoomStep() {
        // The gate saves the fetched status off the main thread, after the room step shows.
        open().use { see("room_new"); until { graph.lastTestStatus()?.phase == "active" } }
        // Once the phase is locked, a new launch shows the test-ended page instead of the room
        // step.
        server.testStatus = server.testStatus.copy(phase = "locked")
        open()
        seeText(R.string.test_ended_title)
    }

    @Test fun roomInfoThenJoinGoesToRoleAndARefusedJoinSaysWhy() {
        open()
        see("room_keep")
        type("room_name", "김하나")
        type("room_phone4", "1234")
        tap("room_consent")
        tap("room_age14")
        // Only the first join fails, with 409 entry_full; the second tap succeeds.
        server.failNext("/v1/auth/room", 409, "entry_full")
        tap("room_new")
        seeText(R.string.room_err_full)
        // A refused join leaves no caregiver token.
        assertNull(graph.caregiverToken)
        tap("room_new")
        see("role_next")
        // One successful join adds exactly one tester to the room.
        assertEquals(1, server.room(RoomCode.DEFAULT_ROOM)!!.testers.size)
        assertTrue(graph.isTester)
    }

    @Test fun roleIsKeptAndTheVisitStartsAtConsent() {
        entered(consent = false, setup = false)
        // Role none set after entering makes the role page appear.
        graph.setRole("none")
        open()
        tap("role_care_worker")
        tap("role_next")
        see("consent_agree")
        assertEquals("care_worker", graph.role)
    }

    @Test fun consentIsAgreedAndWithdrawn() {
        entered(consent = false, setup = false)
        open()
        tap("consent_first"); tap("consent_upload"); tap("consent_health")
        tap("consent_agree")
        see("consent_withdraw")
        // After all three kinds are agreed, the server lists nothing as still needed.
        assertTrue(server.consentOf(graph.caregiverId!!).needs.isEmpty())
        tap("consent_withdraw")
        tap("consent_withdraw_yes")
        see("consent_agree")
        // After withdrawal the server needs first and upload again; health is not listed.
        assertEquals(listOf("first", "upload"), server.consentOf(graph.caregiverId!!).needs)
    }

    /** What the mic hears, a 20 ms frame at a time, as the AudioRecord under ListenService reads it. */
    private val mic = LinkedBlockingQueue<ShortArray>()

    /** The mic service as the system starts it, its AudioRecord reading [mic]. */
    private fun micOn(): ServiceController<ListenService> {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Waits up to 20 ms for a frame; with none it returns 0, so the service's read loop
            // never blocks.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                mic.poll(20, TimeUnit.MILLISECONDS)?.also { it.copyInto(data, offset) }?.size ?: 0
        })
        // create then startCommand with flags 0 and start id 1, as the system would start the
        // service.
        return Robolectric.buildService(ListenService::class.java).create().startCommand(0, 1)
    }

    /**
     * Tones.frames splits the PCM into frames, queued in order.
     */
    private fun say(pcm: ShortArray) = Tones.frames(pcm).forEach(mic::put)

    /** The name as the user says it, a rising glide, then a pause. */
    private fun name(ms: Int, seed: Int) = Tones.said(Tones.tone(400.0, ms, seed, to = 1200.0), 10 * seed) + Tones.quiet(1000, 9)

    @Test fun theFirstRunEnrolsAndConfirmsTheWakeNameThenSavesEachSetupStage() {
        entered(setup = false)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        type("wake_name", "Sky7")
        tap("wake_name_save")
        // Sky7 is refused, but the capture step is still open to the test.
        seeText(R.string.wake_name_bad)
        tap("wake_capture")
        val service = micOn()
        // Takes last 480, 500, 520, 540 and 560 ms with seeds 0 to 4; after each take the title
        // must show i + 1 of 5.
        repeat(5) { i -> say(name(480 + 20 * i, i)); seeText(app.getString(R.string.wake_enroll_title, i + 1, 5)) }
        // The fifth take ends the capture by itself, and calling the name is confirmed three times.
        repeat(3) { i -> tap("wake_confirm_call"); say(name(500, 7 + i)); seeText(app.getString(R.string.wake_confirm_title, i + 1, 3)) }
        tap("wake_ordinary_start")
        // Ten seconds of ordinary talk, falling tones unlike the name.
        say(Tones.said(Tones.tone(900.0, 700, 3, to = 300.0)) + Tones.said(Tones.tone(1500.0, 900, 4, to = 600.0)) + Tones.quiet(6_400, 5))
        seeText(R.string.wake_result_ok)
        // The wake name ends up confirmed, with a fixed threshold inside the calibration's allowed
        // range.
        assertTrue(Listener.settings.confirmed)
        assertTrue(Listener.settings.fixedThr!! in WakeCalibration.LOWER_FLOOR..WakeCalibration.UPPER)
        tap("wake_done")
        // The service is destroyed before leaving the wake page.
        service.destroy()
        tap("setup_done")
        tap("profile_age.50s")
        tap("profile_sex.m")
        tap("setup_done")
        // The profile is saved in the background, so the test waits for age before checking sex.
        until { graph.setupStore.age == "age.50s" }
        assertEquals("sex.m", graph.setupStore.sex)
    }

    @Test fun aRefusedTakeSaysWhyAndIsNotCounted() {
        entered(setup = false)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        tap("wake_capture")
        val service = micOn()
        // A single take of only 250 ms.
        say(Tones.said(Tones.tone(400.0, 250, 1, to = 1200.0)) + Tones.quiet(1000))
        seeText(R.string.wake_issue_short)
        // A refused take leaves the count at 0 of 5.
        seeText(app.getString(R.string.wake_enroll_title, 0, 5))
        service.destroy()
    }

    @Test fun theElderSetupSavesThePickedBaseOverTextTypedUnderOther() {
        entered(done = false)
        open()
        tap("base_other")
        type("base_other_text", "갈아서 드림")
        // Picking a listed base after typing under other must drop the typed text.
        tap("base_죽")
        tap("setup_done")
        until { graph.setupStore.done }
        // The saved base has an empty other text, whatever was typed before.
        assertEquals(ElderSetup("죽", "", 3), graph.setupStore.base)
    }

    @Test fun pickingAnElderStartsTheVisit() {
        entered()
        val elder = server.addElder("김할머니", 1940)
        open()
        tap("elder_${elder.id}")
        see("visit_text")
        // Tapping an elder creates exactly one visit on the server, for that elder.
        assertEquals(elder.id, server.visits().single().elder_id)
    }

    @Test fun theLicencesPageListsTheLibrariesAndGoesBack() {
        entered()
        open()
        tap("open_licenses")
        // Each library has a tag of the form lic_ plus its coordinates; okhttp's must be listed.
        see("lic_com.squareup.okhttp3:okhttp-jvm")
        tap("licenses_back")
        see("open_licenses")
    }

    @Test fun aTypedMemoIsStored() {
        entered()
        val elder = server.addElder("김할머니")
        open()
        tap("elder_${elder.id}")
        type("visit_text", "점심 다 드심")
        tap("visit_add")
        seeText("점심 다 드심")
    }

    @Test fun theDraftFillsTheJournalAndASpokenConfirmTakesWhatItShows() {
        entered()
        visitAndDraft("점심 식사 반 드심")
        // The draft preselects the lunch-half choice from the memo.
        see("c_meal_점심_반")
        compose.onNodeWithTag("c_meal_점심_반", true).assertIsSelected()
        // Excretion and medication are blank: a spoken confirm is refused, as the done button refuses.
        Listener.route.deliver("확인", Instant.now())
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(app.getString(R.string.ask_confirm)).fetchSemanticsNodes().isEmpty())
        // These three taps fill dinner, excretion and medication, and each chip must show as
        // selected.
        for (c in listOf("c_meal_저녁_다 드심", "c_excretion_소변_1회", "c_medication_점심약_드심")) {
            tap(c)
            compose.onNodeWithTag(c, true).assertIsSelected()
        }
        Listener.route.deliver("확인", Instant.now())
        seeText(R.string.ask_confirm)
        // The question is read aloud first; a yes counts once the reading is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Listener.route.deliver("네", Instant.now())
        see("summary_meal")
        tap("flag_same")
        tap("confirm_send")
        see("confirm_sent")
        // The sent meal text must include the dinner choice tapped later, not only what the draft
        // filled in.
        val meal = server.confirmations().single().items.single { it.item == "meal" }.text
        assertTrue(meal, "저녁" in meal)
    }

    @Test fun aConfirmedRecordReachesTheServerAndAnEmptyOneIsBlocked() {
        entered()
        sendRecord().close()
        assertEquals(1, server.confirmations().size)

        // The second entry uses role client, which brings the field journal with its value fields.
        entered(role = "client")
        visitAndDraft("안녕하세요")
        // A value out of its range is refused in the field journal.
        type("value_vital_temp", "50")
        see("journal_fix_values")
        compose.onNodeWithTag("journal_next", true).assertIsNotEnabled()
        // Clearing the value and the notes leaves the record empty.
        type("value_vital_temp", "")
        type("item_notes", "")
        tap("journal_next")
        tap("flag_same")
        tap("confirm_send")
        seeText(R.string.block_empty)
        // The blocked send adds nothing, so the count stays at one.
        assertEquals(1, server.confirmations().size)
    }

    @Test fun theRecordIsSharedByLink() {
        entered()
        sendRecord()
        tap("share_go")
        // The share is created on the server first, and then a chooser intent is started.
        until { server.shares().isNotEmpty() }
        until { shadowOf(app).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
    }

    @Test fun feedbackAndTheEndSurveyReachTheServer() {
        entered()
        sendRecord()
        // Robolectric draws no window unless told to, and Compose ends the dialog's text-field relayout in draw.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        tap("feedback_open")
        type("pick_other", "버튼이 작아요")
        tap("feedback_send")
        // The feedback body's kind is confirm; the survey later arrives with kind survey.
        until { server.feedback().any { it.body.kind == "confirm" } }
        seeText(R.string.cfb_thanks)
        tap("confirm_done")
        tap("survey_easy_yes"); tap("survey_daily_no")
        tap("survey_send")
        until { server.feedback().any { it.body.kind == "survey" } }
        // The survey being sent also sets surveyDone on the graph.
        until { graph.surveyDone }
    }

    @Test fun usageIsSentOnlyAfterConsent() {
        entered(consent = false, setup = false)
        open()
        see("consent_agree")
        // Before consent, a forced flush sends nothing and the server has no events.
        assertTrue(graph.flushUsage(true) == 0 && server.events().isEmpty())
        tap("consent_first"); tap("consent_upload"); tap("consent_health")
        tap("consent_agree")
        // Agreeing leads to usage events being sent without a manual flush.
        until { server.events().isNotEmpty() }
    }

    @Test fun anExpiredCaregiverGoesBackToTheRoomStepAndKeepsWhatIsUnsent() {
        entered()
        // Setting the expiry 60 seconds in the past makes the next launch sweep the caregiver.
        graph.setCaregiverToken(graph.caregiverToken, Instant.now().minusSeconds(60).toString())
        open().use { see("room_new") }
        // The sweep clears the token.
        assertNull(graph.caregiverToken)

        // The server ends the caregiver while a record still waits to be sent: it is kept for carry-over.
        entered()
        val id = graph.caregiverId!!
        visitAndDraft("점심 식사 다 드심. 소변 1회 보심. 점심약 드심.")
        tap("choice_done")
        tap("flag_same")
        // The server ends the caregiver after the journal is done but before sending.
        server.expireCaregiver(id)
        tap("confirm_send")
        tap("confirm_done")
        tap("survey_skip")
        seeText(R.string.keep_ended)
        // The unsent record leaves the record store and is held for carry-over.
        assertEquals(0, runBlocking(Dispatchers.IO) { graph.recordStore.all().size })
        // The same caregiver entering again gets the record back.
        assertEquals(1, runBlocking(Dispatchers.IO) { graph.restoreCarry(id); graph.recordStore.all().size })
    }

    @Test fun listeningStartsOnTheVisitAndAHeardMemoIsStored() {
        entered()
        // Voice input makes the visit start ListenService.
        graph.setupStore.setInput(InputMode.VOICE)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val elder = server.addElder("김할머니")
        open()
        tap("elder_${elder.id}")
        // peek leaves the started service in place; the check is on its class name.
        until { shadowOf(app).peekNextStartedService()?.component?.className == ListenService::class.java.name }
        // What the hand-off hears goes through the route the visit binds (ListenerTest feeds it from the recognizer).
        Listener.route.deliver("혈압 백삼십에 팔십", Instant.now())
        seeText("혈압 백삼십에 팔십")
    }

    @Test fun thePendingRecordNoticeOpensTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Posting needs the notification permission granted above, and post reports true.
        assertTrue(Notices.post(app, 7, "기록을 마무리해 주세요"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        val opened = shadowOf(n.contentIntent).savedIntent
        // The notice's content intent targets RecordActivity.
        assertEquals(RecordActivity::class.java.name, opened.component!!.className)
        ActivityScenario.launch<RecordActivity>(opened)
        // No caregiver has entered in this test, so the app opens on the room step.
        see("room_new")
    }
}
