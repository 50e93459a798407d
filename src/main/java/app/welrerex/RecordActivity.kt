/*
 * Hosts the visit-record flow as one Compose tree whose screen is picked by the Step held in step.
 * Screen state lives in mutableStateOf fields of the activity. Screen callbacks launch coroutines
 * that pass those fields to helper functions, mostly through io, which raises busy, clears error
 * and maps failures to the next step or a message. Listener.ui drives the standby, talk and
 * wake-setup effects, and the voice routes set for each screen push commands into voiceCmds, which
 * the journal and confirm collectors read. onResume refreshes permissions, then runs the expiry
 * reset and the gate check in order; onPause launches one autosave.
 */
package app.welrerex

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import app.welrerex.draft.ChoiceState
import app.welrerex.draft.Choices
import app.welrerex.draft.DraftAssets
import app.welrerex.draft.ElderSetup
import app.welrerex.draft.FieldDef
import app.welrerex.draft.GuardianAnswers
import app.welrerex.draft.GuardianRules
import app.welrerex.draft.InputMode
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.JournalSummary
import app.welrerex.draft.LastPage
import app.welrerex.draft.ListenStatus
import app.welrerex.draft.MemoLine
import app.welrerex.draft.Picked
import app.welrerex.draft.Roles
import app.welrerex.draft.SetupGate
import app.welrerex.draft.SetupRules
import app.welrerex.draft.SetupStage
import app.welrerex.draft.VoiceCommand
import app.welrerex.draft.Values
import app.welrerex.draft.VoiceParser
import app.welrerex.draft.VoiceRoute
import app.welrerex.draft.VoiceReady
import app.welrerex.draft.VoiceScreen
import app.welrerex.draft.WorkPick
import app.welrerex.draft.WorkSpan
import app.welrerex.draft.WriterRules
import app.welrerex.listen.AutoFlowHook
import app.welrerex.listen.ListenService
import app.welrerex.listen.Listener
import app.welrerex.notice.Notices
import app.welrerex.record.ApiError
import app.welrerex.record.Ask
import app.welrerex.record.AskState
import app.welrerex.record.KeepRules
import app.welrerex.record.MemoScore
import app.welrerex.record.OssNotices
import app.welrerex.record.RoomCode
import app.welrerex.record.RoomInfo
import app.welrerex.record.SavedJournal
import app.welrerex.record.StatusChange
import app.welrerex.record.TalkCount
import app.welrerex.record.VisitMemo
import app.welrerex.record.WakeIssue
import app.welrerex.recorder.core.Calibration
import app.welrerex.recorder.core.EnrollIssue
import app.welrerex.recorder.core.ListenState
import app.welrerex.recorder.core.NameCheck
import app.welrerex.recorder.core.NameIssue
import app.welrerex.recorder.core.WakeCalibration
import app.welrerex.recorder.core.WakeName
import app.welrerex.stt.DeviceStt
import app.welrerex.ui.AskBox
import app.welrerex.ui.ChoiceJournalScreen
import app.welrerex.ui.ConfirmScreen
import app.welrerex.ui.ConsentScreen
import app.welrerex.ui.ElderScreen
import app.welrerex.ui.FeedbackButton
import app.welrerex.ui.FeedbackDialog
import app.welrerex.ui.InputSwitchBar
import app.welrerex.ui.InviteScreen
import app.welrerex.ui.JournalScreen
import app.welrerex.ui.LicensesScreen
import app.welrerex.ui.ListenStatusLine
import app.welrerex.ui.LocalOtherSay
import app.welrerex.ui.LocalScrollSaid
import app.welrerex.ui.LocalTapBlock
import app.welrerex.ui.LocalUsage
import app.welrerex.ui.LocalVoicePicks
import app.welrerex.ui.NamesakeNote
import app.welrerex.ui.OtherAsk
import app.welrerex.ui.OtherAskHost
import app.welrerex.ui.OtherAskState
import app.welrerex.ui.OtherSay
import app.welrerex.ui.PracticeUi
import app.welrerex.ui.RoleScreen
import app.welrerex.ui.RoomScreen
import app.welrerex.ui.SetupElderScreen
import app.welrerex.ui.SetupGuardianScreen
import app.welrerex.ui.SetupProfileScreen
import app.welrerex.ui.SetupWhoScreen
import app.welrerex.ui.SetupWorkScreen
import app.welrerex.ui.ShareBox
import app.welrerex.ui.StandbyOverlay
import app.welrerex.ui.SurveyScreen
import app.welrerex.ui.TapBlock
import app.welrerex.ui.TestEndedScreen
import app.welrerex.ui.UpdateRequiredScreen
import app.welrerex.ui.UsageSink
import app.welrerex.ui.VisitScreen
import app.welrerex.ui.VoicePicks
import app.welrerex.ui.Page
import app.welrerex.ui.WakeSettingsPage
import app.welrerex.ui.WakeSetupUi
import app.welrerex.ui.WelrerexTheme
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The visit-record host: one Compose tree over [Graph]; each [Step] is a screen, each action one of the root pieces. */
class RecordActivity : ComponentActivity() {
    /**
     * Read from the application on every access rather than stored. The cast throws unless the
     * application class is WelrerexApp, and before the activity is attached there is no
     * application to read.
     */
    private val graph get() = (application as WelrerexApp).graph
    /**
     * Also a getter, so each call uses whatever usageLog graph holds at that moment.
     */
    private val log get() = graph.usageLog

    /**
     * Drives the when over screens in setContent. Assigning a new Step recomposes to that screen
     * and restarts every effect keyed on the step. It starts at Step.Room with its default
     * arguments.
     */
    private val step = mutableStateOf<Step>(Step.Room())
    /**
     * IoRunner sets this at the start of each io block and resets it on every exit. Every screen
     * receives it as busy.
     */
    private val busy = mutableStateOf(false)
    /**
     * The message shown by the current screen, or null. io clears it before each block, and
     * several step changes clear it so an old message does not carry over to the next screen.
     */
    private val error = mutableStateOf<String?>(null)
    /**
     * The room fetched for the current code. KeepRules.canConsent reads it for the room screen,
     * and IoRunner nulls it when a keep_ended failure sends the user back to the room step.
     */
    private val roomInfo = mutableStateOf<RoomInfo?>(null)
    /**
     * Holds the last code asked for; askRoom writes it before launching loadRoomInfo and passes it
     * along with the code.
     */
    private val roomAsked = mutableStateOf("")
    /**
     * While this is non-null, a NamesakeNote is drawn over whatever step is showing; dismissing
     * the note sets it back to null.
     */
    private val namesake = mutableStateOf<String?>(null)
    /**
     * An Int and Long pair starting at 0 and 0L, shared between joinRoom and startVisitFlow.
     */
    private val carried = mutableStateOf(0 to 0L)
    /**
     * lazy defers graph.lastTestStatus() to first use after onCreate, because property
     * initializers run before the activity has an application.
     */
    private val status by lazy { mutableStateOf(graph.lastTestStatus()) }
    /**
     * The memos of the current visit. autosave stores only their count, and the journal derives
     * per-memo texts and hours from this list.
     */
    private val memos = mutableStateOf<List<VisitMemo>>(emptyList())
    /**
     * Maps an item code to its edited text. On the confirm step these texts override the draft's
     * item texts. A choice review replaces them with the composed picks, minus the items that have
     * fields.
     */
    private val edits = mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * Maps an item code to a field key and then to the typed text. The confirm step keeps only
     * entries that parse as Double: "12.5" is formatted, while "abc" is dropped before
     * Values.format.
     */
    private val vals = mutableStateOf<Map<String, Map<String, String>>>(emptyMap())
    /**
     * Holds the choice journal's picks and page index, or null before the journal reports any.
     * onJump sets the index of the chosen key, which is -1 if the key is not among the labels.
     */
    private val choiceState = mutableStateOf<ChoiceState?>(null)
    /**
     * The status change chosen on the confirm screen. Null means none has been chosen yet, which
     * is what readyNow and flagOk test.
     */
    private val flag = mutableStateOf<StatusChange?>(null)
    /**
     * Free text that goes with the flag; autosave stores it and sendBlock receives it.
     */
    private val flagOther = mutableStateOf("")
    /**
     * Shown on the confirm screen and handed to sendBlock, toDraftBlock, resetIfExpired and the
     * review collector.
     */
    private val sent = mutableStateOf(false)
    /**
     * The pending spoken question. Its ask field selects the confirm or send text, and assigning
     * AskState() dismisses the question.
     */
    private val ask = mutableStateOf(AskState())
    /**
     * Passed to sendBlock, to sharing and to feedback submission.
     */
    private val lastRecordId = mutableStateOf("")
    private val lastAsk = mutableStateOf<LastPage.Ask?>(null)
    /**
     * When true, the feedback dialog's send goes to feedbackSubmit instead of feedbackIoBlock.
     */
    private val feedbackDue = mutableStateOf(false)
    private val feedbackError = mutableStateOf<String?>(null)
    /**
     * Controls whether FeedbackDialog is drawn. The feedback button sets it; send and dismiss
     * clear it.
     */
    private val feedbackOpen = mutableStateOf(false)
    /**
     * This count, held and queuedHere are handed to sendBlock, and the confirm screen shows them.
     */
    private val pending = mutableStateOf(0)
    private val held = mutableStateOf(0)
    private val queuedHere = mutableStateOf(false)
    private val setupRev = mutableStateOf(0)
    /**
     * Set to ORDINARY_SECONDS when an ordinary-speech probe starts and back to 0 when it reports;
     * the countdown effect is keyed on whether this is positive.
     */
    private val secondsLeft = mutableStateOf(0)
    /**
     * Passed to voiceListen and shown by the visit screen.
     */
    private val listening = mutableStateOf(false)
    /**
     * True while a wake-name capture runs; stopCapture calls Listener.stopCapture only when this
     * is set.
     */
    private val capturing = mutableStateOf(false)
    /**
     * The raw input-mode key, loaded from the setup store in onCreate (empty when none was saved).
     * Each input switch writes the store first, then this state.
     */
    private val inputMode = mutableStateOf("")
    /**
     * Written by voiceOffBlock on the visit step and shown on the input switch bar.
     */
    private val voiceOff = mutableStateOf<String?>(null)
    /**
     * Both permission flags are refreshed by permissionRefreshBlock on resume and after the mic
     * request returns.
     */
    private val notiOk = mutableStateOf(false)
    private val micOk = mutableStateOf(false)
    /**
     * A string resource id for the wake step's issue line. When set, it wins over the issue
     * derived from the listener's warn.
     */
    private val issue = mutableStateOf<Int?>(null)

    /**
     * Atomic holders rather than Compose state, so writing them from the standby and talk effects
     * never triggers recomposition.
     */
    private val wasStandby = AtomicBoolean(false)
    private val wasTalking = AtomicBoolean(false)
    private val talkCount = TalkCount()
    /**
     * Each holds the last value passed to listenOffNote or voiceOffBlock together with the current
     * one.
     */
    private val listenWhyLast = AtomicReference("")
    private val voiceOffLast = AtomicReference<String?>(null)
    /**
     * With one buffer slot, a draft command spoken while an earlier one is still unread makes
     * tryEmit return false, and the second command is lost.
     */
    private val draftSaid = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Up to 8 parsed commands can wait for a busy collector; a ninth tryEmit returns false, and
     * that command is dropped.
     */
    private val voiceCmds = MutableSharedFlow<VoiceCommand>(extraBufferCapacity = 8)
    /**
     * Provided to the tree through LocalScrollSaid and given to the journal and confirm voice
     * collectors.
     */
    private val scrollSaid = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    /**
     * Holds the pending other-ask; ask is null when nothing awaits a yes or a retry.
     */
    private val otherBox = OtherAskState()
    /**
     * Provided to the tree through LocalVoicePicks.
     */
    private val picks = VoicePicks()
    /**
     * Loaded from the assets on first use, since a Context is not ready while the constructor
     * runs; parser depends on it.
     */
    private val book by lazy { DraftAssets.choices(this) }
    private val parser by lazy { VoiceParser(book) }
    /**
     * Also lazy, so it is created with the activity's context only when the mic button first needs
     * it.
     */
    private val stt by lazy { DeviceStt(this) }

    /**
     * A bound reference to a single IoRunner, typed as a plain suspend function so helpers only
     * see the run-a-block contract.
     */
    private val io: suspend (suspend () -> Unit) -> Unit by lazy {
        // Built on first use. Its error reports are launched in lifecycleScope and are cancelled
        // with the activity.
        IoRunner(this, busy, error, lifecycleScope, log, graph, step, roomInfo)::invoke
    }
    /**
     * Reads flushNow and setupGate only when invoked, so those properties, initialised on later
     * lines, are set by the time a visit starts.
     */
    private val startVisit: suspend () -> Unit = { startVisitFlow(graph, log, flushNow, carried, setupGate, this, step) }
    /**
     * Returns at once, and the flush runs on IO in lifecycleScope. The two-argument flushNow
     * inside is another function of that name, since this property takes no arguments.
     */
    private val flushNow: () -> Unit = { lifecycleScope.launch(Dispatchers.IO) { flushNow(graph, this@RecordActivity) } }
    /**
     * Also fire-and-forget: the usage log is flushed on IO and the caller does not wait.
     */
    private val flushLog: () -> Unit = { lifecycleScope.launch(Dispatchers.IO) { graph.flushUsage() } }
    /**
     * Queried on each call, so it follows changes the user makes in the system settings.
     */
    private val notiOn: () -> Boolean = { NotificationManagerCompat.from(this).areNotificationsEnabled() }

    /** The first setup stage still open, or null when setup is done. */
    private val setupGate: () -> SetupStage? = {
        val s = graph.setupStore
        val w = graph.roles.writer
        SetupGate.next(
            Listener.ui.value.confirmed || AutoFlowHook.wakeConfirmed(filesDir), s.done,
            WriterRules.needsWho(w, graph.role, s.who), WriterRules.needsProfile(w, s.age, s.sex),
            GuardianRules.needs(w, s.guardians, s.guardAck, s.guardAnswers ?: GuardianAnswers(), s.guardCleared),
        )
    }

    /** The safety save of the journal being edited; other steps have nothing to save. */
    private val autosave: () -> Unit = {
        val vid = when (val s = step.value) { is Step.Journal -> s.visitId; is Step.Confirm -> s.visitId; else -> null }
        if (vid != null) graph.journalAutosave.save(SavedJournal(vid, memos.value.size, choiceState.value?.picked, choiceState.value?.step ?: 0,
            edits.value, vals.value, flag.value, flagOther.value, System.currentTimeMillis()))
    }

    /**
     * registerForActivityResult must run before the activity is started, which a property
     * initializer satisfies. Whatever the user answers, both permission flags are read again.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionRefreshBlock(notiOn, this, notiOk, micOk)
    }

    /** Starts the always-on listener once the mic may be used, else asks for it. */
    private val tryListenNow: (Boolean, Boolean) -> Unit = { _, _ ->
        if (micOk.value) { tryListenUsage(graph); ListenService.start(this) } else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    /** The drafter of the caregiver's role. */
    private fun drafter() = DraftAssets.drafter(this, graph.role ?: graph.roles.defaultRole)

    /** Ends the wake-name capture of the Wake step, and its confirmation listening. */
    fun stopCapture() {
        // Listener.stopCapture runs only during a capture. The flag and endProbe run on every
        // call, so a second call only repeats them.
        if (capturing.value) Listener.stopCapture()
        capturing.value = false
        Listener.endProbe()
    }

    /** The text for a refused take; [app.welrerex.listen.ListenUi.warn] holds its [EnrollIssue] name. */
    private fun takeIssue(warn: String?): Int? = when (warn) {
        // Compared by enum name because warn carries the name as a string; null or any other value
        // gives no issue text.
        EnrollIssue.TOO_SHORT.name -> R.string.wake_issue_short
        EnrollIssue.TOO_LONG.name -> R.string.wake_issue_long
        EnrollIssue.TOO_QUIET.name -> R.string.wake_issue_quiet
        EnrollIssue.CLIPPED.name -> R.string.wake_issue_clipped
        EnrollIssue.DIFFERENT.name -> R.string.wake_issue_different
        else -> null
    }

    /** The note for a typed wake name: its error, or the warning that it is short or common. */
    private fun nameNote(c: NameCheck): Int? = when {
        // The checks apply in order: an invalid name shows only the error, and a name carrying
        // both warnings shows only the short warning.
        !c.ok -> R.string.wake_name_bad
        NameIssue.SHORT in c.warnings -> R.string.wake_name_short
        NameIssue.COMMON in c.warnings -> R.string.wake_name_common
        else -> null
    }

    /** The text of a calibration's outcome. */
    private fun calibrationText(c: Calibration): Int = when {
        // Overlap wins over every other outcome, then not ok, then nothing probed, then lowered;
        // only a calibration past all four reads as ok.
        c.overlap -> R.string.wake_result_overlap
        !c.ok -> R.string.wake_result_few
        !c.probed -> R.string.wake_result_no_speech
        c.lowered -> R.string.wake_result_lowered
        else -> R.string.wake_result_ok
    }

    /** The text shown for a failed call. */
    fun errorText(e: Throwable): String = getString(
        when ((e as? ApiError)?.code) {
            "consent_required" -> R.string.err_consent_needed
            "not_found", "invite_expired" -> R.string.err_invite
            else -> R.string.err_network
        },
    )

    /** The text shown when a block rule stops a confirm. */
    fun blockText(code: String): String = getString(
        when (code) {
            "empty_items" -> R.string.block_empty
            "invalid_item" -> R.string.block_invalid_item
            "judgement_word" -> R.string.block_judgement
            "too_many_evidence" -> R.string.block_too_many_evidence
            "change_flag_required" -> R.string.block_change_flag_required
            else -> R.string.block_values
        },
    )

    override fun onResume() {
        super.onResume()
        // Permission states are read again on each resume, since the user may have changed them
        // while away.
        permissionRefreshBlock(notiOn, this, notiOk, micOk)
        lifecycleScope.launch {
            // Both calls run in sequence in one coroutine, so the gate check always sees the state
            // that the expiry reset leaves behind.
            resetIfExpired(graph, roomInfo, feedbackDue, sent, error, setupRev, step)
            checkGate(graph, io, status, step, startVisit)
        }
    }

    override fun onPause() {
        super.onPause()
        // autosave writes only while the step is Journal or Confirm; on other steps this launch
        // does nothing.
        lifecycleScope.launch { autosaveOnce(autosave) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The code is the last path segment of the launching URI. With no intent or no data,
        // RoomCode.resolve receives null.
        val roomCode = RoomCode.resolve(intent?.data?.lastPathSegment)
        // Called before setContent, whose first composition collects Listener.ui.
        Listener.init(this)
        // A missing saved input becomes the empty string.
        inputMode.value = graph.setupStore.input.orEmpty()
        // The other-ask: the next utterance is captured and read back before it is kept.
        val otherSay = OtherSay { item, value, set -> Listener.route.captureNext { t -> if (t != null) otherBox.ask = OtherAsk(item, value, t, set) } }
        // A bound reference to OtherSay.ask, handed to the confirm collector alongside otherSay
        // itself.
        val sayOther = otherSay::ask
        // Applies the heard text through the ask's own setter, then clears the box; with nothing
        // pending it only clears.
        val otherYes = { otherBox.ask?.let { it.set(it.text) }; otherBox.ask = null }
        // Clears the box before asking again, so the next captured utterance opens a fresh
        // OtherAsk for the same item, value and setter.
        val otherRetry = { otherBox.ask?.let { a -> otherBox.ask = null; otherSay.ask(a.item, a.value, a.set) }; Unit }
        // Every usage event from the tree ends up in the usage log, reached through LocalUsage.
        val usage = UsageSink { kind, name, source, value -> log.log(kind, name, source, value) }

        setContent {
            WelrerexTheme {
                Surface {
                    // Launches from this scope are cancelled when the composition leaves, unlike
                    // the lifecycleScope launches used for dictated memos and flushing.
                    val scope = rememberCoroutineScope()
                    // Collected as state, so any change in the listener's ui recomposes the tree.
                    val listenUi = Listener.ui.collectAsState()
                    // A snapshot for this composition; the when below and the effects keyed on s
                    // use it.
                    val s = step.value
                    val e = error.value
                    // Clears any pending question, moves to Confirm with the journal as its back
                    // step, and logs the review; both Boolean arguments are ignored here.
                    val toReview: (Step.Journal, Boolean, Boolean) -> Unit = { j, _, _ ->
                        ask.value = AskState()
                        step.value = Step.Confirm(j.visitId, j)
                        scope.launch { toReviewUsage(graph, graph.roles.isChoice(graph.role)) }
                    }
                    val send: (String) -> Unit = { source ->
                        scope.launch {
                            // source records what triggered the send ("tap" from the buttons). The
                            // fit span falls back to WorkSpan(0, 0) when none was saved.
                            sendBlock(io, graph, step.value, this@RecordActivity, log, source, book, { graph.setupStore.fitSpan ?: WorkSpan(0, 0) },
                                flushNow, edits, flag, vals, flagOther, lastRecordId, choiceState, lastAsk, feedbackDue, feedbackError,
                                pending, held, queuedHere, sent, error)
                        }
                    }
                    // rememberUpdatedState keeps one holder that is refreshed on each composition,
                    // so the long-running confirm collector calls the latest flag check and send
                    // rather than the ones it captured when it started.
                    val readyNow = rememberUpdatedState { flag.value != null }
                    val sendNow = rememberUpdatedState(send)
                    // Runs in the composition scope, with the current step read when the lambda
                    // runs.
                    val toDraft: () -> Unit = {
                        scope.launch { toDraftBlock(io, graph, step.value, book, edits, vals, choiceState, flag, flagOther, sent, ask, step) }
                    }
                    // Lets effects reach the listen starter through one holder refreshed on each
                    // composition.
                    val tryNow = rememberUpdatedState(tryListenNow)
                    // Null when nothing is asked; it is passed to each AskBox as its question.
                    val question = when (ask.value.ask) { Ask.CONFIRM -> stringResource(R.string.ask_confirm); Ask.SEND -> stringResource(R.string.ask_send); Ask.NONE -> null }
                    // Builds a command route for the screen and installs it in Listener.route as a
                    // side effect, then returns it so RouteDisposable can own it. Parsed commands
                    // go to voiceCmds through tryEmit.
                    val commandRoute: (VoiceScreen) -> VoiceRoute = { screen -> VoiceRoute.Command(screen, parser, { "" }) { c -> voiceCmds.tryEmit(c) }.also { Listener.route.set(it) } }
                    // Scores a memo's text against the book and adds the known result to the
                    // practice tally in the setup store.
                    val practiceNote: (String) -> Unit = { t -> graph.setupStore.practiceAdd(MemoScore.of(t, book).known) }

                    // Keyed on Unit, so these two run once each time this content enters
                    // composition.
                    LaunchedEffect(Unit) { logAppOpen(log, graph) }
                    LaunchedEffect(Unit) { runUsageFeedback(log, graph) { reportFlushedFeedback(graph, log, this@RecordActivity, error) } }
                    // Keyed on the step, so every screen change is logged once.
                    LaunchedEffect(s) { logScreen(log, flushLog, step, graph) }
                    LaunchedEffect(listenUi.value.standby) { onStandbyChanged(wasStandby, log, flushLog, listenUi, autosave, graph) }
                    LaunchedEffect(listenUi.value.talking) { onTalkStateChanged(wasTalking, talkCount, log, listenUi, step, graph, memos) }
                    LaunchedEffect(micOk.value) { wakeIssueCheck(issue, micOk) }
                    // Any change to the journal state restarts this effect and cancels a run still
                    // in progress.
                    LaunchedEffect(edits.value, vals.value, choiceState.value, flag.value, flagOther.value) { delayedAutosave(step, autosave) }
                    // Keyed on the ask kind: a new question starts reading aloud, and a change
                    // cancels the reading in progress.
                    LaunchedEffect(ask.value.ask) { AskReadAloud(ask.value.ask, GraphFlowClock, this@RecordActivity, ask)() }
                    // Keyed on the whole ask value, so any change to it restarts the timeout
                    // watch.
                    LaunchedEffect(ask.value) { AskTimeoutWatcher(GraphFlowClock, log, ask)() }

                    // Taps are blocked only on the visit step, and only when the input mode says
                    // so. A blocked tap is logged with kind "tap" when none is given, and with the
                    // value, or the name when the value is null.
                    val block: TapBlock? = if (s is Step.Visit && InputMode.tapBlocked(inputMode.value)) object : TapBlock { override fun hit(kind: String?, name: String?, value: String?) = log.log("blocked", kind ?: "tap", "tap", value ?: name) } else null
                    // These locals reach every screen below, whatever step is showing.
                    CompositionLocalProvider(
                        LocalUsage provides usage, LocalTapBlock provides block, LocalOtherSay provides otherSay,
                        LocalVoicePicks provides picks, LocalScrollSaid provides scrollSaid,
                    ) {
                        // Exactly one screen is composed for the current step; the feedback dialog
                        // and the overlays after the when are drawn for every step.
                        when (s) {
                            is Step.Room -> {
                                // Records the code, then loads its room info in the composition
                                // scope.
                                val askRoom: (String) -> Unit = { c -> roomAsked.value = c; scope.launch { loadRoomInfo(graph, c, roomAsked, roomInfo, this@RecordActivity, error) } }
                                // Keyed on the step, so the intent's code is asked for each time
                                // the room step is entered; typing a code asks again through
                                // onCode.
                                LaunchedEffect(s) { askRoom(roomCode) }
                                // Consent is offered only when KeepRules allows it for the loaded
                                // room info.
                                RoomScreen(
                                    roomCode = roomCode, canConsent = KeepRules.canConsent(roomInfo.value), busy = busy.value, error = e, info = roomInfo.value,
                                    onCode = askRoom,
                                    onEnter = { c, phone4, name, returning, consent ->
                                        scope.launch { joinRoom(returning, busy, error, roomInfo, graph, c, phone4, consent, name, this@RecordActivity, io, namesake, carried, startVisit, step) }
                                    },
                                    onInvite = { error.value = null; step.value = Step.Invite },
                                )
                            }
                            // The typed code is entered through io, and startVisit is handed on
                            // for the next step.
                            Step.Invite -> InviteScreen(busy.value, e) { c -> scope.launch { EnterCodeLaunch(io, graph, c, this@RecordActivity, startVisit, step)(this) } }
                            // The chosen role is applied through io before startVisit runs.
                            Step.Role -> RoleScreen(roles = graph.roles, busy = busy.value, error = e) { r -> scope.launch { roleAndStartVisitOnIo(io, r, graph, startVisit) } }
                            is Step.Consent -> ConsentScreen(s.needs, busy.value, e) { kinds -> scope.launch { AgreeKindsIoTask(io, graph, kinds, startVisit)(this) } }
                            is Step.Setup -> {
                                // Read on each composition, so the screens always get the store's
                                // current values.
                                val store = graph.setupStore
                                val w = graph.roles.writer
                                // A first run goes on through the gate; a change moves to the next stage or back.
                                val next: () -> Unit = {
                                    val n = if (s.first) null else SetupGate.nextChange(s.stage, WriterRules.asksWho(w, graph.role))
                                    if (n != null) step.value = s.copy(stage = n)
                                    else if (!s.first && s.back != null) step.value = s.back
                                    else scope.launch { StartVisitIoTask(io, startVisit)(this) }
                                }
                                // The listening block is passed true only on the elder stage, and
                                // only when the saved input has the mic on.
                                LaunchedEffect(s) { setupListenBlock(s.stage == SetupStage.ELDER && InputMode.micOn(store.input), tryNow) }
                                when (s.stage) {
                                    // A null pick saves nothing but still moves on through next().
                                    SetupStage.WORK -> SetupWorkScreen(book = book, saved = WorkPick.of(store.span, store.undecided, store.fit),
                                        onDone = { p -> if (p != null) store.answerWork(p.span, p.fitOn); next() }, message = e,
                                        wakeName = listenUi.value.name, onWake = { step.value = Step.Wake(s) })
                                    // Saved for the visit when there is one, else as the base; a
                                    // visit without its own entry starts from the base. The store
                                    // is marked done before moving on.
                                    SetupStage.ELDER -> SetupElderScreen(book = book, saved = store.forVisit(s.visitId) ?: store.base,
                                        medLabel = stringResource(R.string.setup_med), onDone = { x ->
                                            if (s.visitId != null) store.setForVisit(s.visitId, x) else store.setBase(x)
                                            store.markDone(); next()
                                        }, message = e)
                                    // Non-blank other text is also sent as writer feedback on IO,
                                    // and next() does not wait for it.
                                    SetupStage.WHO -> SetupWhoScreen(book = w, saved = store.who, savedOther = store.whoOther, onDone = { who, other ->
                                        store.setWho(who, other)
                                        if (other.isNotBlank()) scope.launch(Dispatchers.IO) { sendWriterFeedback(graph, other, log) }
                                        next()
                                    }, message = e)
                                    // Age and sex are stored together before moving on.
                                    SetupStage.PROFILE -> SetupProfileScreen(book = w, savedAge = store.age, savedSex = store.sex,
                                        onDone = { age, sex -> store.setProfile(age, sex); next() }, message = e)
                                    // A null ack is stored as false and null answers as an empty
                                    // GuardianAnswers.
                                    SetupStage.GUARDIAN -> SetupGuardianScreen(book = w, saved = store.guardians, savedAnswers = store.guardAnswers ?: GuardianAnswers(),
                                        message = e, onClear = { store.clearGuardians() }, onDone = { list, ack, a -> store.setGuardians(list, ack != null, a ?: GuardianAnswers()); next() })
                                    // The wake stage has no screen of its own. It swaps in
                                    // Step.Wake, whose back step resumes setup at the elder stage.
                                    SetupStage.WAKE -> LaunchedEffect(s) { step.value = Step.Wake(s.copy(stage = SetupStage.ELDER), s.first) }
                                }
                            }
                            is Step.Wake -> {
                                // The listener's current ui for this composition; name, enrolled,
                                // warn and confirmed are all read from it.
                                val ui = listenUi.value
                                // The required number of takes comes from WakeSetupUi's default.
                                val min = WakeSetupUi().min
                                // remember without a key keeps these while the wake step is shown,
                                // and drops them when it leaves composition.
                                val nameError = remember { mutableStateOf<Int?>(null) }
                                // The confirmation: the distance of each call heard, then what the ordinary speech gives.
                                val calls = remember { mutableStateOf(emptyList<Double>()) }
                                // Null until an ordinary-speech probe reports.
                                val calibration = remember { mutableStateOf<Calibration?>(null) }
                                // True while a probe is listening; it is passed as busy.
                                val hearing = remember { mutableStateOf(false) }
                                // Redoing clears the heard calls and the calibration along with
                                // the listener's wake state.
                                val redo = { Listener.redoWake(); calls.value = emptyList(); calibration.value = null }
                                // Runs when the wake step leaves composition; CaptureDisposable
                                // receives the activity.
                                DisposableEffect(Unit) { CaptureDisposable(this@RecordActivity) }
                                // Reruns whenever the wake name changes, and reports on IO.
                                LaunchedEffect(ui.name) { withContext(Dispatchers.IO) { reportWakeName(graph, listenUi) } }
                                // Keyed on whether time is left, so the tick loop starts when
                                // secondsLeft turns positive and is cancelled once it is back at
                                // 0.
                                LaunchedEffect(secondsLeft.value > 0) { countdownTick(secondsLeft) }
                                // The takes end by themselves once there are enough.
                                LaunchedEffect(ui.enrolled) { if (ui.enrolled >= min) stopCapture() }
                                // Read once, so all the result fields below describe the same
                                // calibration.
                                val cal = calibration.value
                                // resultArg carries the pass count only for a failed calibration
                                // without overlap (ok false, overlap false, passes 2 gives 2);
                                // every other case gives -1.
                                WakeSettingsPage(
                                    name = ui.name, nameError = nameError.value?.let { stringResource(it) }, mode = ui.mode, enrolled = ui.enrolled, target = min,
                                    capturing = capturing.value, lost = false,
                                    onName = { n ->
                                        val c = WakeName.check(n)
                                        nameError.value = nameNote(c)
                                        // A new name voids the takes of the old one and their calibration.
                                        if (c.ok && ui.enrolled > 0) { Listener.clearTemplates(); redo() }
                                        Listener.setName(n)
                                    },
                                    onMode = { Listener.setMode(it) },
                                    onCapture = {
                                        issue.value = WakeIssue.forMic(micOk.value, R.string.wake_issue_permission)
                                        if (!micOk.value) askMic.launch(Manifest.permission.RECORD_AUDIO)
                                        else { capturing.value = true; Listener.startCapture() }
                                    },
                                    onClear = { Listener.clearTemplates() },
                                    onDone = { stopCapture(); step.value = s.back },
                                    onWithdraw = { scope.launch { runWithdrawOnIo(io, graph, startVisit) } },
                                    setup = WakeSetupUi(min = min, confirmed = ui.confirmed, calls = calls.value.size, busy = hearing.value, secondsLeft = secondsLeft.value,
                                        issue = issue.value ?: takeIssue(ui.warn), result = cal?.let(::calibrationText), resultArg = if (cal != null && !cal.ok && !cal.overlap) cal.passes else -1,
                                        resultBad = cal?.ok == false,
                                        onConfirm = {
                                            hearing.value = true
                                            issue.value = null
                                            Listener.probe(ORDINARY_SECONDS, true) { d, threshold ->
                                                hearing.value = false
                                                // A call counts only when the first distance is at
                                                // or below the threshold. For example, 0.31 against
                                                // 0.35 is added, while 0.40, or no distance at all,
                                                // asks for another call; only that first distance is
                                                // kept.
                                                if (d.firstOrNull()?.let { it <= threshold } == true) calls.value += d.first() else issue.value = R.string.wake_call_again
                                            }
                                        },
                                        onOrdinary = {
                                            hearing.value = true
                                            secondsLeft.value = ORDINARY_SECONDS
                                            Listener.probe(ORDINARY_SECONDS, false) { d, _ ->
                                                hearing.value = false
                                                // Reset when the probe reports, which stops the
                                                // countdown effect.
                                                secondsLeft.value = 0
                                                // Built from the accepted calls and the
                                                // ordinary-speech distances. It is stored for
                                                // display and applied to the listener even when it
                                                // is not ok.
                                                val c = WakeCalibration.personal(calls.value, d).also { calibration.value = it }
                                                Listener.calibrate(c)
                                                // Too few calls passed: the confirmation starts again.
                                                if (!c.ok) calls.value = emptyList()
                                            }
                                        },
                                        onRedo = redo),
                                    doneEnabled = SetupGate.canLeaveWake(s.first, ui.confirmed || AutoFlowHook.wakeConfirmed(filesDir)),
                                )
                            }
                            is Step.Elders -> {
                                // Null when nothing is pending, in which case the resume action
                                // does nothing.
                                val pend = Notices.pending(this@RecordActivity)
                                // Starts at 0 and restarts whenever the pending notice changes.
                                val resume = produceState(0, pend) { produceRecordCount(graph, pend) }
                                // client is true only when the role is exactly Roles.CLIENT.
                                ElderScreen(
                                    resumeMemos = resume.value, busy = busy.value,
                                    onResume = { if (pend != null) scope.launch { rebindVisitInBackground(io, graph, pend, memos, step) } },
                                    reviews = s.reviews, elders = s.items, client = graph.role == Roles.CLIENT,
                                    onPick = { id -> scope.launch { StartVisitLauncher(io, graph, id, this@RecordActivity, memos, step).run() } },
                                    error = e,
                                    onSetup = { step.value = Step.Setup(SetupStage.WORK, false, back = s) },
                                    onDeleteRecords = { scope.launch { DeleteRecordsIoTask(io, graph, log, this@RecordActivity, startVisit, error)(this) } },
                                    onLicenses = { step.value = Step.Licenses(s) },
                                )
                            }
                            is Step.Visit -> {
                                val ui = listenUi.value
                                // The input mode as shown, derived from the raw key.
                                val input = InputMode.shown(inputMode.value)
                                // Starts at 0 and restarts each time talking changes.
                                val quietLeft = produceState(0, ui.talking) { talkLeftLoop(listenUi) }
                                val listenOn = ui.state != ListenState.OFF
                                // voiceWhy is derived from mic permission, recognizer
                                // availability, whether listening is on, any mic error, and
                                // notifications.
                                val voiceWhy = VoiceReady.why(micOk.value, SpeechRecognizer.isRecognitionAvailable(this@RecordActivity), listenOn, ui.micError != null, notiOk.value)
                                // Memos are refreshed every time a visit step is entered.
                                LaunchedEffect(s) { refreshVisitMemos(step, graph, memos) }
                                // Reruns on a new visit step or an input switch; the listen
                                // request runs first, then keyboard input may stop listening.
                                LaunchedEffect(s, inputMode.value) { voiceListenBlock(true, inputMode.value, tryNow); StopListenOnKeyboardInput(this@RecordActivity, inputMode).run() }
                                // voiceWhy is a key as well, so a change in permissions or the
                                // recognizer rechecks the voice-off state.
                                LaunchedEffect(s, inputMode.value, voiceWhy) { voiceOffBlock(true, inputMode.value, voiceWhy, voiceOffLast, voiceOff, step, log) }
                                val listenWhy = ListenStatus.why(listenOn, ui.standby, input, ui.enrolled > 0, ui.confirmed, voiceWhy)
                                // A null reason is passed as an empty string, and the effect
                                // reruns only when the reason changes.
                                LaunchedEffect(listenWhy) { listenOffNote(listenWhy.orEmpty(), listenWhyLast, log) }
                                // Restarted for each visit step, so only the current step's draft
                                // requests reach toDraft.
                                LaunchedEffect(s) { DraftSaidCollectionBlock(draftSaid, s, toDraft, busy).run() }
                                DisposableEffect(s) {
                                    // An utterance counts as the draft command when the parser
                                    // maps it to "draft", and it then emits the visit id. Memos
                                    // are saved in lifecycleScope, so a save already begun
                                    // outlives this screen.
                                    val route = VoiceRoute.Memo(s.visitId, command = { t -> (parser.commandOf(t) == "draft").also { if (it) draftSaid.tryEmit(s.visitId) } },
                                        isStop = { parser.commandOf(it) == "stop" },
                                        add = { t, at, _ -> lifecycleScope.launch { SaveDictatedMemoIoTask(io, graph, s, t, at, log, practiceNote, memos)(this) } })
                                    // This step's route replaces whatever route was installed
                                    // before.
                                    Listener.route.set(route)
                                    // RouteDisposable takes ownership of the route when the step
                                    // leaves or changes.
                                    RouteDisposable(route)
                                }
                                // Switching input writes the store first and then the state, in
                                // both the top bar and onInput.
                                VisitScreen(
                                    top = {
                                        ListenStatusLine(ui.name, listenWhy, ui.soundOff) { tryListenNow(true, true) }
                                        InputSwitchBar(input, voiceOff.value, ui.soundOff, ui.standby, onRelease = { Listener.setStandby(false) }) { k -> graph.setupStore.setInput(k); inputMode.value = k }
                                    },
                                    inputOn = true, input = input, voiceOnly = InputMode.VOICE_ONLY_VISIBLE, listening = listening.value, talking = ui.talking,
                                    quietLeft = quietLeft.value, sttAvailable = SpeechRecognizer.isRecognitionAvailable(this@RecordActivity),
                                    practice = PracticeUi.of(input, graph.setupStore.practice, false), message = e.orEmpty(), memos = memos.value, blocked = block,
                                    onInput = { k -> graph.setupStore.setInput(k); inputMode.value = k },
                                    onMic = { scope.launch { voiceListen(stt, io, log, this@RecordActivity, listening, graph, s, practiceNote, memos, error) } },
                                    onType = { t -> scope.launch { typedMemoLauncher(io, graph, s, t, memos) } },
                                    onDraft = toDraft,
                                )
                            }
                            is Step.Journal -> {
                                // Built once per journal step for the caregiver's role.
                                val drafter = remember(s) { drafter() }
                                // The choice journal is used only for a choice role; other roles
                                // get the field journal.
                                val choice = graph.roles.isChoice(graph.role)
                                // The elder setup for this visit, baked into the book that the choice journal shows.
                                val elder = remember(s) { mutableStateOf(graph.setupStore.forVisit(s.visitId) ?: graph.setupStore.base) }
                                // Recomputed on each composition, so a med-row change through
                                // elder shows at once.
                                val live = SetupRules.book(book, elder.value, graph.setupStore.fitSpan)
                                // What the choice journal shows from its picks, so that a spoken confirm takes what the done button takes.
                                val shown = { drafter.labels().keys.associateWith { k -> Choices.compose(live.items[k] ?: ItemChoices("text"), choiceState.value?.picked?.get(k) ?: Picked(), live.words) } }
                                // True when no typed value fails its field check and, for a choice
                                // role, no required item is missing. A value whose item or field
                                // has no definition passes, because the lookup then gives null.
                                val valuesOk = { vals.value.all { (k, m) -> m.all { (f, v) -> drafter.fields()[k]?.find { it.key == f }?.let { Values.fieldError(it, v) } == null } } &&
                                    (!choice || JournalSummary.missing(drafter.labels(), shown(), SetupRules.required(live)).isEmpty()) }
                                // Checked only when called, so it sees the flag as it stands at
                                // that moment.
                                val flagOk = { flag.value != null }
                                // For a choice role, the shown texts minus the items with fields
                                // go into edits first, so a spoken confirm keeps what the done
                                // button would keep.
                                val review: (Step.Journal, Boolean, Boolean) -> Unit = { j, byVoice, f -> if (choice) edits.value = shown() - drafter.fields().keys; toReview(j, byVoice, f) }
                                // Restarted for each journal step; it reads the ask state through
                                // a lambda so it always sees the current value.
                                LaunchedEffect(s) { VoiceCommandLoop(voiceCmds, log, scrollSaid, { ask.value }, GraphFlowClock, valuesOk, review, s, flagOk, ask)(this) }
                                // Installs the journal command route for as long as this step is
                                // shown.
                                DisposableEffect(s) { RouteDisposable(commandRoute(VoiceScreen.JOURNAL)) }
                                // Yes runs the same review as the done button; no only dismisses
                                // the question.
                                AskBox(question, onYes = { review(s, false, flagOk()) }, onNo = { ask.value = AskState() }) {
                                    if (choice) {
                                        // A memo's hour is taken in the device's zone, or left
                                        // null when occurredAt is not an ISO instant. Memos whose
                                        // source is "voice" are marked as spoken.
                                        ChoiceJournalScreen(
                                            draft = s.draft, labels = drafter.labels(), book = live,
                                            onNext = { texts -> edits.value = texts - drafter.fields().keys; toReview(s, false, flagOk()) },
                                            memoTexts = memos.value.associate { it.id to it.text }, saved = choiceState.value, onState = { choiceState.value = it }, visitId = s.visitId,
                                            memoLines = memos.value.associate { m -> m.id to MemoLine(m.text, runCatching { Instant.parse(m.occurredAt).atZone(ZoneId.systemDefault()).hour }.getOrNull(), m.source == "voice") },
                                            required = SetupRules.required(live), voice = voiceCmds, medRows = elder.value?.medRows,
                                            onMedRows = { n -> elder.value = (elder.value ?: ElderSetup()).copy(medRows = n).also { graph.setupStore.setForVisit(s.visitId, it) } },
                                        )
                                    } else Page(stringResource(R.string.journal_title)) {
                                        // onValue merges one field into its item's map and keeps
                                        // that item's other fields. onNext moves on only when
                                        // valuesOk holds.
                                        JournalScreen(
                                            draft = s.draft, labels = drafter.labels(), fields = drafter.fields(), values = vals.value, edits = edits.value, memos = memos.value,
                                            onValue = { code: String, f: FieldDef, t: String -> vals.value = vals.value + (code to ((vals.value[code] ?: emptyMap()) + (f.key to t))) },
                                            onEdit = { code: String, t: String -> edits.value = edits.value + (code to t) },
                                            onNext = { if (valuesOk()) toReview(s, false, flagOk()) },
                                            footer = {},
                                        )
                                    }
                                }
                            }
                            is Step.Confirm -> {
                                // Sharing maps the picked indices back into this list.
                                val guardians = graph.setupStore.guardians
                                // Built once per confirm step, like the journal's drafter.
                                val drafter = remember(s) { drafter() }
                                // What the record says: the draft, the journal's texts over it, and the values typed.
                                val texts = s.back?.draft?.items.orEmpty().associate { it.item to it.text } + edits.value +
                                    vals.value.mapNotNull { (k, m) -> drafter.fields()[k]?.let { defs -> k to Values.format(defs, m.mapNotNull { (key, v) -> v.toDoubleOrNull()?.let { key to it } }.toMap()) } }
                                LaunchedEffect(s) {
                                    // A new collector for each confirm step. readyNow and sendNow
                                    // give it the current flag check and send.
                                    voiceCmds.collect(VoiceReviewCollector(log, scrollSaid, otherBox, otherYes, otherRetry, s, otherSay, sayOther, { ask.value }, GraphFlowClock,
                                        this@RecordActivity, { flag.value != null }, sent, busy, error, ask, step, flag, flagOther, readyNow, sendNow))
                                }
                                // Installs the confirm command route for as long as this step is
                                // shown.
                                DisposableEffect(s) { RouteDisposable(commandRoute(VoiceScreen.CONFIRM)) }
                                // Yes dismisses the question before sending, with source "tap".
                                AskBox(question, onYes = { ask.value = AskState(); send("tap") }, onNo = { ask.value = AskState() }) {
                                    // onEdit and onJump are null without a back step. The feedback
                                    // button shows only to testers, unless the status turns it
                                    // off.
                                    ConfirmScreen(
                                        flag = flag.value, blocked = e, pending = pending.value, sent = sent.value,
                                        onFlag = { flag.value = it; error.value = null }, onConfirm = { send("tap") },
                                        onDone = { scope.launch { runVisitIfAllowed(graph, io, status, step, startVisit) } },
                                        afterSent = {
                                            ShareBox(busy = busy.value, guardians = guardians.map { it.name }) { audience, to ->
                                                scope.launch { shareWithIo(io, graph, s, audience, log, to.map { guardians[it] }, lastRecordId, this@RecordActivity) }
                                            }
                                        },
                                        footer = { if (graph.isTester && status.value?.feedback_button != false) FeedbackButton { feedbackOpen.value = true } },
                                        busy = busy.value, onEdit = s.back?.let { b -> { error.value = null; step.value = b } },
                                        held = held.value, queuedHere = queuedHere.value, other = flagOther.value, onOther = { flagOther.value = it },
                                        summary = JournalSummary.lines(drafter.labels(), texts), client = graph.role == Roles.CLIENT,
                                        onJump = s.back?.let { b -> { key -> choiceState.value = choiceState.value?.copy(step = drafter.labels().keys.indexOf(key)); error.value = null; step.value = b } },
                                    )
                                }
                                // Placed after the AskBox, so any pending other-ask is drawn over
                                // the confirm screen.
                                OtherAskHost(s, otherBox, otherYes, otherRetry)
                            }
                            // Skipping goes straight to startVisit through io.
                            Step.Survey -> SurveyScreen(busy.value, book.feedback_picks,
                                onSend = { easy, daily, fix -> scope.launch { finishSurveyOnIo(io, graph, easy, daily, fix, startVisit) } },
                                onSkip = { scope.launch { runStartVisitOnIo(io, startVisit) } })
                            // A terminal screen; nothing here moves to another step.
                            Step.Ended -> TestEndedScreen()
                            // runCatching drops an ActivityNotFoundException when no app handles
                            // market links, so the tap then does nothing.
                            Step.Update -> UpdateRequiredScreen(onUpdate = { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))) } })
                            is Step.Licenses -> LicensesScreen(
                                file = OssNotices.parse(runCatching { assets.open("oss-licenses.json").bufferedReader().use { it.readText() } }.getOrNull()),
                                onBack = { step.value = s.back },
                            )
                        }
                        if (feedbackOpen.value) {
                            // The dialog closes before the send is launched; dictation puts an
                            // empty string when nothing is heard.
                            FeedbackDialog(book.feedback_picks, onDictate = { put -> Listener.dictate { t -> put(t.orEmpty()) } }, onSend = { text, stars ->
                                feedbackOpen.value = false
                                scope.launch {
                                    // A due feedback goes through feedbackSubmit; otherwise it is
                                    // sent through io with the current step's name.
                                    if (feedbackDue.value) feedbackSubmit(graph, log, this@RecordActivity, flushNow, busy, feedbackError, feedbackDue, error, text, lastRecordId)
                                    else feedbackIoBlock(io, graph, stepName(s), text, stars, log, this@RecordActivity, error)
                                }
                            }, onDismiss = { feedbackOpen.value = false })
                        }
                        // Drawn after the step's screen, so the note appears above it.
                        namesake.value?.let { n -> NamesakeNote(n) { namesake.value = null } }
                        // The standby overlay comes last, above everything else; releasing it
                        // turns standby off in the listener.
                        if (listenUi.value.standby) StandbyOverlay(onRelease = { Listener.setStandby(false) })
                    }
                }
            }
        }
    }
}
