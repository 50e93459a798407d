/*
 * Drives the shared Listener under Robolectric with synthetic PCM from Tones, where a rising tone
 * sweep plays the spoken name and quiet noise fills the gaps. Each wake test runs init in setUp,
 * then start, three enrolment takes inside startCapture/stopCapture, then one more sweep that
 * wakes it. After that, the test works the shadowed SpeechRecognizer, TextToSpeech and
 * ToneGenerator to see what the listener did. Work passes between Listener.audio and the main
 * looper, so each step is followed by settle() before anything is asserted. Listener state
 * outlives a test, so tearDown clears the mic hooks and stops it.
 */
package app.welrerex.listen

import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import app.welrerex.draft.Choices
import app.welrerex.draft.ReadGuard
import app.welrerex.draft.VoiceCommand
import app.welrerex.draft.VoiceParser
import app.welrerex.draft.VoiceRoute
import app.welrerex.draft.VoiceScreen
import app.welrerex.recorder.core.ListenState
import app.welrerex.recorder.core.ReplyLine
import app.welrerex.recorder.core.ResponseMode
import app.welrerex.recorder.core.Standby
import app.welrerex.recorder.core.Tones
import app.welrerex.stubs.install
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** The listener fed made-up PCM: a rising glide is the spoken name, quiet hiss lies between. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "ko-rKR")
class ListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts calls to the first mic hook installed in setUp; each wake test expects exactly one
     * call.
     */
    private var released = 0

    /**
     * A 400 to 1200 Hz sweep lasting ms milliseconds; seed varies the tone and 10 * seed goes to
     * Tones.said, so takes differ slightly. In wake the takes are 480, 500 and 520 ms with seeds
     * 0, 1 and 2, and the waking sweep is 500 ms with seed 7.
     */
    private fun word(ms: Int, seed: Int) = Tones.said(Tones.tone(400.0, ms, seed, to = 1200.0), 10 * seed)

    /**
     * Advances the paused main looper by ms and runs what falls due; the default 0 runs only what
     * is already queued.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for the audio thread and the main thread, twice, as each hands work to the other. */
    private fun settle() = repeat(2) { runBlocking(Listener.audio) {}; idle() }

    /**
     * Frames are fed to onFrame in order, then settle() lets the audio-thread analysis and the
     * main-thread results it posts finish before the caller asserts.
     */
    private fun hear(pcm: ShortArray) {
        Tones.frames(pcm).forEach(Listener::onFrame)
        settle()
    }

    /** Three takes of the name, then the name: the reply plays and the mic goes to the recognizer. */
    private fun wake() {
        Listener.start()
        Listener.startCapture()
        settle()
        // Each take is followed by 1000 ms of quiet so the listener can see where the take ends.
        repeat(3) { i -> hear(word(480 + 20 * i, i) + Tones.quiet(1000, 9)) }
        Listener.stopCapture()
        settle()
        // The same kind of sweep heard after stopCapture is treated as the name rather than as
        // another enrolment take.
        hear(word(500, 7))
        // Two seconds of main-looper time let the delayed steps after the wake run before the
        // caller asserts.
        idle(2_000)
    }

    /**
     * The shadow of the most recently created SpeechRecognizer, which is the one the handoff
     * opened.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Wraps one text as a recognition result bundle in the form the recognizer delivers it.
     */
    private fun said(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Korean TTS availability is registered before Listener.init, and idle() then runs the work
     * init posted before the mic hooks are installed.
     */
    @Before fun setUp() {
        install()
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        Listener.init(app)
        idle()
        Listener.setMicHooks(Pair({ released++ }, {}))
    }

    /**
     * Hooks are cleared before stop, and settle() lets stop's queued work finish before the next
     * test calls init.
     */
    @After fun tearDown() {
        Listener.setMicHooks(null)
        Listener.stop()
        settle()
    }

    @Test fun enrolledTakesWakeOnTheNameWithADing() {
        wake()
        assertEquals(3, Listener.ui.value.enrolled)
        assertEquals(null, Listener.ui.value.warn)
        // Enrolment writes one .feat template file per take into filesDir/wake.
        assertEquals(3, File(app.filesDir, "wake").list()!!.count { it.endsWith(".feat") })
        assertEquals("말씀하세요", Listener.ui.value.banner)
        // With the default response mode the reply is a TONE_PROP_BEEP, not speech.
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP })
        assertEquals(1, released)
    }

    @Test fun inVoiceModeTheReplyIsSpoken() {
        // The init callback is fired by hand with SUCCESS so the listener sees a ready
        // TextToSpeech before voice mode is set.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        Listener.setMode(ResponseMode.VOICE)
        wake()
        // Robolectric's media player plays no voice file, so the reply falls back to the device TTS.
        assertEquals(ReplyLine.ACK.ko, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals(1, released)
    }

    @Test fun theHandoffTurnsTheRecognizersTextIntoAVisitMemo() {
        val memos = mutableListOf<String>()
        // The Memo route's add callback collects the text handed over after the wake.
        Listener.route.set(VoiceRoute.Memo("v1", add = { text, _, _ -> memos += text }))
        wake()
        recognizer().triggerOnReadyForSpeech(Bundle())
        // The recognizer's text starts with the wake name from settings; the expected memo has
        // that prefix stripped.
        recognizer().triggerOnSegmentResults(said("${Listener.settings.name} 혈압 백삼십에 팔십"))
        idle()
        assertEquals(listOf("혈압 백삼십에 팔십"), memos)
        assertEquals(1, Listener.ui.value.saved)
        // Route is shared state, so it is reset so later tests do not inherit it.
        Listener.route.set(VoiceRoute.None)
    }

    @Test fun spokenCommandsReachTheJournalFlow() {
        // replay = 2 keeps both commands in replayCache with no collector, and tryEmit succeeds
        // because nothing is subscribed.
        val cmds = MutableSharedFlow<VoiceCommand>(replay = 2)
        // The path is relative to the working directory, so the test must run from the module
        // directory.
        val book = Choices.parse(File("src/main/assets/draft-rules/choices.ko.json").readText())
        // Bound as RecordActivity binds its journal screen.
        Listener.route.set(VoiceRoute.Command(VoiceScreen.JOURNAL, VoiceParser(book), { "" }) { cmds.tryEmit(it) })
        wake()
        recognizer().triggerOnReadyForSpeech(Bundle())
        recognizer().triggerOnSegmentResults(said("다음"))
        recognizer().triggerOnSegmentResults(said("보내기"))
        idle()
        assertEquals(listOf(VoiceCommand.Next, VoiceCommand.Send), cmds.replayCache)
        Listener.route.set(VoiceRoute.None)
    }

    /**
     * After "네" is read aloud between 0 and 1000 ms, a later result of just that text is dropped
     * as echo, but a longer result containing it is kept.
     */
    @Test fun aLongerReplyHoldingAShortReadTextIsNoEcho() {
        val guard = ReadGuard()
        guard.begin("네", 0)
        guard.end(1_000)
        assertFalse(guard.drops("네 오늘 산책하셨어요", 2_000, 2_000))
        assertTrue(guard.drops("네", 2_000, 2_000))
    }

    @Test fun standbyStartsAfterTheIdleTime() {
        Listener.start()
        settle()
        // start() without startCapture goes straight to RECORDING.
        assertEquals(ListenState.RECORDING, Listener.ui.value.state)
        // A tick before Standby.IDLE_MS of main-clock time has passed leaves standby off.
        Listener.standbyTick()
        assertFalse(Listener.ui.value.standby)
        idle(Standby.IDLE_MS)
        Listener.standbyTick()
        settle()
        assertTrue(Listener.ui.value.standby)
        // Standby is set both in the UI state and on the controller.
        assertTrue(Listener.controller!!.standby)
    }
}
