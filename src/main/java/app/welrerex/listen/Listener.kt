/*
 * Holds the process-wide listening state in a single object. `init` must run first: it loads
 * settings from a file and creates the reply voice, recognizer, template store, model holder and
 * standby timer, and it sets every lateinit field except `micHooks`-style callbacks. Controller
 * work is queued on the single `audio` dispatcher. `start` and `save` rebuild the controller
 * there, and `onFrame` hands each mic frame either to a running calibration probe or to the
 * controller. The controller reports through `onEffect`, which updates the `ui` flow, answers the
 * name, stores takes while capturing, and begins a hand-off on the main scope. `listenPieces` runs
 * one hand-off and reports its counters back through callbacks.
 */
package app.welrerex.listen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.welrerex.draft.ReadGuard
import app.welrerex.draft.VoiceRouter
import app.welrerex.record.MicFail
import app.welrerex.recorder.android.KeystoreKeyProvider
import app.welrerex.recorder.android.MicHandoffStt
import app.welrerex.recorder.android.VoskModelHolder
import app.welrerex.recorder.android.VoskWakeWord
import app.welrerex.recorder.core.Calibration
import app.welrerex.recorder.core.FalseWakeProbe
import app.welrerex.recorder.core.ListenState
import app.welrerex.recorder.core.ReplyAction
import app.welrerex.recorder.core.ReplyLine
import app.welrerex.recorder.core.ReplyPolicy
import app.welrerex.recorder.core.ResponseMode
import app.welrerex.recorder.core.SavedSettings
import app.welrerex.recorder.core.Sealer
import app.welrerex.recorder.core.SegmenterConfig
import app.welrerex.recorder.core.StandbyHow
import app.welrerex.recorder.core.StandbyTimer
import app.welrerex.recorder.core.TemplateWakeWord
import app.welrerex.recorder.core.WakeController
import app.welrerex.recorder.core.WakeEffect
import app.welrerex.recorder.core.WakeName
import app.welrerex.recorder.core.WakeTemplates
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 항상 듣기의 중심. [ListenService] 의 마이크 프레임을 [WakeController] 에 넣고, 호출 이름이
 * 들리면 응답([ReplyVoice])한 뒤 마이크를 기기 인식기([MicHandoffStt])에 넘긴다. 알아들은 말은
 * 화면이 묶어 둔 [route] 로 간다. 컨트롤러는 [audio] 스레드에서만 만진다.
 */
object Listener {
    /**
     * This is assigned only by `init`, so any method that reads it before `init` throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var app: Context
        private set
    lateinit var reply: ReplyVoice
        private set
    lateinit var handoffStt: MicHandoffStt
        private set
    /**
     * Writes happen on the calling thread, while `build` and `probe` read the value inside `audio`
     * coroutines.
     */
    @Volatile var settings = SavedSettings()
        private set

    val ui = MutableStateFlow(ListenUi())
    val route = VoiceRouter()
    val readGuard = ReadGuard()
    /**
     * Each `read` takes the next number and passes it to `readTask`.
     */
    val readSeq = AtomicInteger()
    /**
     * The first `read` that finds this null creates the deferred, and later reads reuse that same
     * instance.
     */
    @Volatile var readPause: CompletableDeferred<Unit>? = null
    @Volatile var talkMode = false
    @Volatile var usage: ((kind: String, name: String, value: String?) -> Unit)? = null
        private set
    @Volatile var micEcho: ((Boolean) -> Unit)? = null
        private set
    @Volatile var micHooks: Pair<() -> Unit, () -> Unit>? = null
        private set

    /**
     * With `SupervisorJob`, one failing child does not cancel the others. A `launch` without a
     * dispatcher runs on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The one thread that feeds and pokes the controller. */
    val audio = Executors.newSingleThreadExecutor { Thread(it, "welrerex-listen").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    /**
     * Several methods take a non-null value to mean listening is on and then call `start` to
     * rebuild; `stop` sets it to null.
     */
    @Volatile var controller: WakeController? = null
        private set
    @Volatile var wakeEngine: TemplateWakeWord? = null
        private set

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private lateinit var templates: WakeTemplates
    private lateinit var vosk: VoskModelHolder
    private lateinit var standby: StandbyTimer
    @Volatile private var replyDone: CompletableDeferred<String>? = null
    @Volatile private var handoff: Job? = null
    @Volatile private var capturing = false
    /**
     * While this is set, `onFrame` sends frames to the probe and not to the controller.
     */
    @Volatile private var probe: Probe? = null

    private class Probe(
        val scores: FalseWakeProbe,
        val threshold: Double,
        var framesLeft: Int,
        val one: Boolean,
        val onDone: (List<Double>, Double) -> Unit,
    )

    /** Idempotent for one application: settings, reply voice, recognizer, templates. */
    fun init(ctx: Context) {
        /**
         * A repeat call with the same application context returns at once. A different context
         * rebuilds every field.
         */
        if (this::app.isInitialized && app === ctx.applicationContext) return
        app = ctx.applicationContext
        /**
         * A missing or unreadable settings file passes null to `decode`.
         */
        settings = SavedSettings.decode(runCatching { File(app.filesDir, SETTINGS).readText() }.getOrNull())
        reply = ReplyVoice(app).also { it.init() }
        handoffStt = MicHandoffStt(app)
        templates = WakeTemplates(File(app.filesDir, "wake"), Sealer(KeystoreKeyProvider()))
        vosk = VoskModelHolder(File(app.filesDir, "vosk"))
        standby = StandbyTimer(mono())
        show(settings)
        ui.update { it.copy(enrolled = templates.count()) }
    }

    fun start() {
        scope.launch(audio) { build() }
    }

    fun stop() {
        // The fields are cleared at once, so callers see no controller right away, while the old
        // controller is stopped later on the `audio` thread.
        handoff?.cancel()
        val c = controller
        controller = null
        wakeEngine = null
        scope.launch(audio) { stopWake(c) }
    }

    fun onFrame(frame: ShortArray) {
        // `probe` is read when the task runs, not when the frame arrives, so it sees a probe set
        // by tasks queued earlier.
        scope.launch(audio) { val p = probe; if (p != null) probeFrame(p, frame) else onFrameTask(frame) }
    }

    fun micFailed(f: MicFail) = ui.update { it.copy(micError = f) }

    fun setMicEcho(echo: ((Boolean) -> Unit)?) { micEcho = echo }

    fun setMicHooks(hooks: Pair<() -> Unit, () -> Unit>?) { micHooks = hooks }

    fun setUsage(u: ((kind: String, name: String, value: String?) -> Unit)?) { usage = u }

    fun mono(): Long = SystemClock.elapsedRealtime()

    fun active() = standby.active(mono())

    fun stopTalk() {
        talkMode = false
        ui.update { it.copy(talking = false) }
    }

    /** Keeps [name] as the wake name when it is a valid one. */
    fun setName(name: String) {
        // An invalid name is dropped without saving or rebuilding.
        WakeName.check(name).takeIf { it.ok }?.let { save(settings.copy(name = it.name)) }
    }

    fun setMode(mode: ResponseMode) = save(settings.copy(mode = mode))

    /** Keeps the personal threshold of [c]; the name is confirmed when enough calls passed. */
    fun calibrate(c: Calibration) = save(settings.copy(fixedThr = c.threshold, confirmed = c.ok))

    fun redoWake() = save(settings.uncalibrated())

    /** From now on every utterance is a wake-word take, until [stopCapture]; the mic service starts if needed. */
    fun startCapture() {
        capturing = true
        // Without a controller, the mic service is started; otherwise the capture step runs on the
        // `audio` thread.
        if (controller == null) ListenService.start(app) else scope.launch(audio) { micButtonTask() }
    }

    /** Ends the takes and listens with what was stored. */
    fun stopCapture() {
        capturing = false
        // Rebuilding makes `build` load the takes that were just recorded.
        if (controller != null) start()
    }

    fun clearTemplates() {
        templates.clear()
        ui.update { it.copy(enrolled = 0) }
        if (controller != null) start()
    }

    /**
     * Calibration: for [seconds] of audio what is said is scored against the takes ([FalseWakeProbe]) instead of
     * waking the phone; with [one] it ends at the first scored utterance. [onDone] gets the distances and the
     * threshold they were heard against.
     */
    fun probe(seconds: Int, one: Boolean, onDone: (List<Double>, Double) -> Unit) {
        scope.launch(audio) {
            // Scoring needs at least two stored takes; with fewer, `onDone` gets an empty list and
            // 0.0 on the main thread. The frame budget is `seconds` × 50; for example, 3 seconds
            // gives 150 frames.
            val e = templates.load().takeIf { it.size >= 2 }?.let { TemplateWakeWord.ofFeatures(it, settings.fixedThr) }
            if (e == null) scope.launch { onDone(emptyList(), 0.0) }
            else probe = Probe(FalseWakeProbe(e), e.threshold, seconds * FRAMES_PER_SECOND, one, onDone)
        }
        if (controller == null) ListenService.start(app)
    }

    /** Ends a calibration probe without an answer. */
    fun endProbe() {
        scope.launch(audio) { probe = null }
    }

    /** Reads [text] aloud with the mic muted; [onDone] gets whether it was spoken. */
    fun read(text: String, kind: String, onDone: (Boolean) -> Unit) {
        // Reads that overlap get increasing numbers. The mic echo is switched on before speech
        // starts, and `spoke` completes from the voice's callback.
        val seq = readSeq.incrementAndGet()
        val pause = readPause ?: CompletableDeferred<Unit>().also { readPause = it }
        readGuard.begin(text, mono())
        micEcho?.invoke(true)
        val spoke = CompletableDeferred<Boolean>()
        reply.say(text, settings.rate) { spoke.complete(it) }
        scope.launch { readTask(seq, kind, text, settings.rate, pause, main, spoke, onDone) }
    }

    /** One dictation through the device recognizer, with our mic handed over meanwhile. */
    fun dictate(onText: (String?) -> Unit) {
        val hooks = micHooks
        // The first hook runs synchronously, before the dictation coroutine is launched.
        hooks?.first?.invoke()
        scope.launch { dictateOnceTask(hooks, main, onText) }
    }

    fun setStandby(on: Boolean) {
        // Only turning standby off through this call releases the timer and records the BUTTON
        // wire value.
        if (!on) standby.release(mono())
        ui.update { it.copy(standby = on, standbyHow = if (on) null else StandbyHow.BUTTON.wire) }
        scope.launch(audio) { setStandbyTask(controller, on) }
    }

    /** Enters standby once nothing was heard for the idle time. */
    fun standbyTick() {
        if (standby.enterIfDue(mono())) setStandby(true)
    }

    private suspend fun build() {
        controller?.stop()
        val feats = templates.load()
        // The template engine needs two or more takes; otherwise it is null.
        wakeEngine = if (feats.size >= 2) TemplateWakeWord.ofFeatures(feats, settings.fixedThr) else null
        // The Vosk engine needs a model; without one the template engine listens.
        val voskWake = if (settings.engine == "VOSK" && vosk.get() != null) runCatching {
            // The vocabulary is the first space-separated token of each line; for example, "hello
            // 12" gives "hello". Any failure, such as a missing file, gives null, and the template
            // engine listens instead.
            VoskWakeWord(vosk, File(app.filesDir, "vosk/graph/words.txt").readLines().map { it.substringBefore(' ') }.toSet(), settings.name)
        }.getOrNull() else null
        val c = WakeController(voskWake ?: wakeEngine, SegmenterConfig(), mode = settings.mode, effect = ::onEffect)
        controller = c
        ui.update { it.copy(enrolled = feats.size) }
        startTask(wakeEngine, c)
    }

    private fun probeFrame(p: Probe, frame: ShortArray) {
        p.scores.accept(frame)
        // Each frame lowers `framesLeft` by one. The probe ends when the budget runs out, or, with
        // `one`, as soon as a distance exists. For example, with 150 frames and a first score at
        // frame 40, it ends at frame 40.
        if (--p.framesLeft > 0 && !(p.one && p.scores.distances.isNotEmpty())) return
        // The probe is cleared before `finish`, so the next frame goes to the controller.
        probe = null
        val d = p.scores.finish()
        scope.launch { p.onDone(d, p.threshold) }
    }

    private fun onEffect(e: WakeEffect) {
        when (e) {
            WakeEffect.PlayDing -> answer(speak = false)
            is WakeEffect.Speak -> answer(speak = true)
            is WakeEffect.ShowBanner -> ui.update { it.copy(banner = e.text) }
            is WakeEffect.SegmentReady -> {
                if (capturing) {
                    val issue = templates.addChecked(e.segment.clip.pcm)
                    ui.update { it.copy(enrolled = templates.count(), warn = issue?.name) }
                }
                // The clip is wiped after every segment, whether or not it was stored as a take.
                e.segment.clip.wipe()
            }
            is WakeEffect.StateChanged -> {
                // A state change clears the banner unless it came from the name.
                ui.update { it.copy(state = e.state, banner = if (e.byName) it.banner else "") }
                // While capturing, the controller keeps recording takes.
                if (capturing && e.state == ListenState.WAITING_FOR_NAME) scope.launch(audio) { micButtonTask() }
                val hooks = micHooks
                // A hand-off starts only when the name caused a state other than waiting, hand-off
                // is enabled in settings, and no hand-off is active. `replyDone` is taken and
                // cleared, so each reply signal is used by one hand-off only.
                if (e.byName && e.state != ListenState.WAITING_FOR_NAME && settings.handoff && handoff?.isActive != true) {
                    if (hooks == null) {
                        scope.launch(audio) { onEffectTask() }
                    } else {
                        val done = replyDone
                        replyDone = null
                        handoff = scope.launch { startHandoff(done, System.currentTimeMillis(), hooks, talkMode, settings) }
                    }
                }
            }
            WakeEffect.StandbyFirstName -> reply.ding()
            WakeEffect.StandbyRelease -> {
                standby.release(mono())
                ui.update { it.copy(standby = false, standbyHow = StandbyHow.NAME2.wire) }
            }
        }
    }

    /** The reply to the name, as the phone's sound state allows; [replyDone] says when it ended. */
    private fun answer(speak: Boolean) {
        val sound = reply.phoneSound()
        // Vibration is decided on its own. Then, when the phone's sound state changes the
        // effective mode, the reply is skipped and `replyDone` stays as it was.
        if (ReplyPolicy.vibrateInstead(settings.mode, sound, settings.vibrate)) reply.vibrate()
        val quiet = ReplyPolicy.effectiveMode(settings.mode, sound) != settings.mode
        ui.update { it.copy(soundOff = quiet) }
        if (quiet) return
        val done = CompletableDeferred<String>().also { replyDone = it }
        if (!speak) {
            reply.ding()
            scope.launch { soundReplyTask(done) }
        } else {
            reply.play(reply.plan(settings.voice, ReplyLine.ACK), ReplyLine.ACK) { a ->
                done.complete(if (a is ReplyAction.PlayFile) "file ${a.raw}" else if (a is ReplyAction.Speak) "tts" else "ding")
            }
        }
    }

    private fun save(s: SavedSettings) {
        // The order is memory, then the file, then `ui`. A rebuild follows only when a controller
        // is running.
        settings = s
        File(app.filesDir, SETTINGS).writeText(s.encode())
        show(s)
        if (controller != null) start()
    }

    private fun show(s: SavedSettings) = ui.update {
        it.copy(name = s.name, mode = s.mode, voice = s.voice, vibrate = s.vibrate, confirmed = s.confirmed, rate = s.rate)
    }

    private const val SETTINGS = "listen-settings.txt"
    private const val FRAMES_PER_SECOND = 50
}

/** After a hand-off our own audio path goes back to waiting for the name. */
internal fun endHandoffAudio() = waitForController()

/** One hand-off session through [listenHandoff], its Ref changes told back through the callbacks. */
internal suspend fun listenPieces(
    talk: Boolean,
    talkStart: Long,
    stopAsked: Boolean,
    s: SavedSettings,
    heard: Boolean,
    readyAt: Long,
    reopened: Boolean,
    onPiece: () -> Unit,
    onSaved: () -> Unit,
    onStopAsked: () -> Unit,
): Int {
    // `listenHandoff` changes these holders in place. The `finally` block reports them even when
    // it throws or is cancelled: `onPiece` runs once per piece, while `onSaved` and `onStopAsked`
    // run only when their flag went from false to true.
    val got = kotlin.jvm.internal.Ref.IntRef()
    val stop = kotlin.jvm.internal.Ref.BooleanRef().apply { element = stopAsked }
    val saved = kotlin.jvm.internal.Ref.BooleanRef().apply { element = heard }
    val ready = kotlin.jvm.internal.Ref.LongRef().apply { element = readyAt }
    try {
        return listenHandoff(talk, got, talkStart, stop, s, saved, ready, reopened)
    } finally {
        repeat(got.element) { onPiece() }
        if (saved.element && !heard) onSaved()
        if (stop.element && !stopAsked) onStopAsked()
    }
}
