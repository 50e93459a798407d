package app.welrerex.listen

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import app.welrerex.recorder.core.PhoneSound
import app.welrerex.recorder.core.ReplyAction
import app.welrerex.recorder.core.ReplyLine
import app.welrerex.recorder.core.ReplyPlan
import app.welrerex.recorder.core.VoiceBook
import app.welrerex.recorder.core.VoicePack
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 응답 음성 재생. 앱에 든 녹음 파일을 먼저 쓰고, 없거나 실패하면 TTS, 그것도 안 되면
 * 확인음으로 대신한다.
 */
class ReplyVoice(context: Context) {

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private var tone: ToneGenerator? = null
    private var tts: TextToSpeech? = null
    @Volatile private var ttsReady = false
    /** TTS 엔진이 쓸 수 있는 언어 집합("ko", "en"). */
    @Volatile private var ttsLangs: Set<String> = emptySet()
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null

    /** assets 의 음성 사전. 읽지 못하면 null 을 넘겨 파싱한다. */
    val book: VoiceBook by lazy {
        val text = runCatching {
            app.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
        VoicePack.parse(text)
    }

    /** 멱등. 확인음 생성기와 TTS 엔진을 준비한다. */
    fun init() {
        // ToneGenerator can throw when the stream is unavailable. tone then stays null and ding
        // does nothing. Volume is 80 on a 0–100 scale.
        if (tone == null) tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
        if (tts == null) tts = TextToSpeech(app) { ok ->
            val t = tts
            // If this callback runs before the constructor result is assigned to tts, t is null
            // and TTS stays not ready.
            ttsReady = ok == TextToSpeech.SUCCESS && t != null
            ttsLangs = if (!ttsReady || t == null) emptySet() else buildSet {
                // LANG_AVAILABLE and the higher COUNTRY_* results all count as usable. Negative
                // results mean the language is missing or not supported.
                if (t.isLanguageAvailable(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE) add("ko")
                if (t.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) add("en")
            }
            Log.i(TAG, "tts ready $ttsReady · langs $ttsLangs")
            // 한국어 엔진을 파일 합성으로 한 번 미리 돌려 둔다.
            if (ttsReady && "ko" in ttsLangs) warmUp(t!!)
        }
    }

    /**
     * Any locale other than English falls back to Korean.
     */
    fun appLang(): String =
        if (app.resources.configuration.locales[0].language == "en") "en" else "ko"

    /** 짧은 확인음 한 번. */
    fun ding() {
        tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }
    /** 두 번 울리는 확인음. */
    fun dingTwice() { tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 200) }

    /** 벨소리 모드·방해 금지·통화 중 여부. */
    fun phoneSound(): PhoneSound {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Any filter above INTERRUPTION_FILTER_ALL (priority, none or alarms) counts as
        // do-not-disturb. INTERRUPTION_FILTER_UNKNOWN (0) does not.
        return PhoneSound(
            audio.ringerMode != AudioManager.RINGER_MODE_NORMAL,
            nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL,
            audio.mode == AudioManager.MODE_IN_CALL
                || audio.mode == AudioManager.MODE_IN_COMMUNICATION,
        )
    }

    /** 짧은 진동 한 번. 실패는 무시한다. */
    fun vibrate() {
        runCatching {
            app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
                .vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /** [line] 을 어떻게 들려줄지 정한다. 파일·TTS 가능 여부는 [fileOk]·[ttsOk] 로 확인한다. */
    fun plan(chosen: String, line: ReplyLine, lang: String = appLang()): ReplyAction =
        ReplyPlan.resolve(book, lang, chosen, line, ::fileOk, ::ttsOk)

    /** raw 리소스가 있고 Ogg 헤더("OggS")로 시작하는지 확인한다. */
    fun fileOk(raw: String): Boolean {
        val id = rawId(raw)
        // getIdentifier returns 0 when no raw resource has this name.
        if (id == 0) return false
        return runCatching {
            app.resources.openRawResource(id).use {
                val head = ByteArray(4)
                // A resource shorter than 4 bytes, or a short read, counts as not an Ogg file.
                it.read(head) == 4 && head.toString(Charsets.US_ASCII) == "OggS"
            }
        }.getOrDefault(false)
    }

    private fun rawId(raw: String): Int =
        app.resources.getIdentifier(raw, "raw", app.packageName)

    fun ttsOk(lang: String): Boolean = ttsReady && lang in ttsLangs

    /**
     * [action] 을 재생하고 끝나면 [onDone] 을 부른다. 파일 재생이 실패하면 TTS, 그다음
     * 확인음으로 넘어간다.
     */
    fun play(action: ReplyAction, line: ReplyLine, onDone: (ReplyAction) -> Unit) {
        // 진행 중인 재생을 먼저 끊는다
        main.post { stopNow() }
        when (action) {
            is ReplyAction.PlayFile -> main.post { playFile(action, line, onDone) }
            is ReplyAction.Speak -> speak(action, onDone)
            is ReplyAction.Ding -> { ding(); main.postDelayed({ onDone(action) }, 150) }
        }
    }

    private fun playFile(a: ReplyAction.PlayFile, line: ReplyLine, onDone: (ReplyAction) -> Unit) {
        val id = rawId(a.raw)
        // The language comes from the file name prefix, so "voice_en_…" is spoken in English and
        // every other name in Korean. Re-entering play stops whatever is playing first, and Ding
        // is the fallback when that language has no TTS.
        val fallback = { why: String ->
            Log.w(TAG, "voice file failed ($why) · ${a.raw}")
            // 파일 이름으로 언어를 가려 TTS 로, 안 되면 확인음으로 대신한다.
            val lang = if (a.raw.startsWith("voice_en_")) "en" else "ko"
            play(when {
                ttsOk(lang) -> ReplyAction.Speak(line.text(lang), lang)
                else        -> ReplyAction.Ding   // 묵음보다 낫다
            }, line, onDone)
        }
        if (id == 0) { fallback("missing"); return }
        var mp: MediaPlayer? = null
        val made = runCatching {
            mp = MediaPlayer()
            mp!!.setAudioAttributes(ATTR)
            app.resources.openRawResourceFd(id).use {
                mp!!.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            val t0 = System.currentTimeMillis()
            mp!!.setOnCompletionListener {
                Log.i(TAG, "played ${a.raw} · ${System.currentTimeMillis() - t0}ms")
                // The player is cleared only if it is still the current one, because stopNow or a
                // later playFile may have replaced it.
                it.release(); if (player === it) player = null; abandonFocus(); onDone(a)
            }
            mp!!.setOnErrorListener { m, w, e ->
                m.release(); if (player === m) player = null; abandonFocus()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onDone does not run on top of the fallback.
                fallback("error $w/$e"); true
            }
            mp!!.prepare()
            mp!!
        }.onFailure {
            // A player that failed partway through setup is released here before the fallback
            // replaces it.
            mp?.let { m -> runCatching { m.release() } }
            fallback("prepare ${it.javaClass.simpleName}")
        }.getOrNull()
        // When building failed, onFailure has already started the fallback, so return here leaves
        // player unset and audio focus is never requested for a player that will not start.
        player = made ?: return
        requestFocus()
        made.start()
    }

    /**
     * The caller gets Ding rather than the Speak action, so it learns what was actually played.
     */
    private fun speak(a: ReplyAction.Speak, callback: (ReplyAction) -> Unit) {
        // TTS 가 없거나 그 언어를 못 쓰면 확인음으로 대신한다.
        val t = tts; if (t == null || !ttsOk(a.lang)) { ding(); main.postDelayed({ callback(ReplyAction.Ding) }, 150); return }
        t.setLanguage(if (a.lang == "en") Locale.ENGLISH else Locale.KOREAN)
        t.setSpeechRate(1.0f)
        t.setAudioAttributes(ATTR)
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { Log.i(TAG, "spoke tts ${a.lang}"); callback(a) }
            @Deprecated("API 21") override fun onError(id: String?) { callback(a) }
        })
        t.speak(a.text, TextToSpeech.QUEUE_FLUSH, null, "reply")
    }

    /**
     * [text] 를 TTS 로 읽는다. 먼저 확인음을 울리고 200ms 뒤 [rate] 속도로 말한다.
     * TTS 를 쓸 수 없으면 [onDone] 에 false 를 넘긴다. [onDone] 은 말이 끝난 뒤 한 번만 불린다.
     */
    fun say(text: String, rate: Float, lang: String = appLang(), onDone: (Boolean) -> Unit) {
        main.post {
            stopNow()
            ding()
            val t = tts
            // The failure is delayed by the same 200 ms as a real read, so callers always hear the
            // ding before onDone.
            if (t == null || !ttsOk(lang)) { main.postDelayed({ onDone(false) }, READ_DING_MS); return@post }
            main.postDelayed({
                // utterance 마다 다른 id 를 달고, once 로 onDone 을 한 번만 부른다.
                val id = "read-${readSeq.incrementAndGet()}"
                val once = AtomicBoolean(false)
                // compareAndSet lets only the first of onDone, onError or onStop reach the caller,
                // even if several fire for the same utterance.
                fun end(ok: Boolean) { if (once.compareAndSet(false, true)) onDone(ok) }
                t.setLanguage(if (lang == "en") Locale.ENGLISH else Locale.KOREAN)
                t.setSpeechRate(rate)
                t.setAudioAttributes(ATTR)
                t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    // QUEUE_FLUSH can report onStop for an earlier utterance to this new listener.
                    // Matching the id keeps that from ending the new read.
                    override fun onDone(uid: String?) { if (uid == id) end(true) }
                    @Deprecated("API 21") override fun onError(uid: String?) { if (uid == id) end(false) }
                    override fun onStop(uid: String?, interrupted: Boolean) { if (uid == id) end(false) }
                })
                // A speak call that is not accepted produces no callbacks, so the read is ended
                // here as failed.
                if (t.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) end(false)
            }, READ_DING_MS)
        }
    }
    private val readSeq = AtomicInteger()

    private fun warmUp(t: TextToSpeech) {
        // 합성 결과는 캐시의 한 파일에 쓰고 끝나면 지운다.
        val f = File(app.cacheDir, "tts-warm.wav")
        t.setLanguage(Locale.KOREAN)
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { f.delete(); Log.i(TAG, "tts warm") }
            @Deprecated("API 21") override fun onError(id: String?) { f.delete() }
        })
        // 소리를 내지 않고 엔진만 한 번 돌린다.
        t.synthesizeToFile(ReplyLine.ACK.ko, null, f, "warm")
    }

    private fun stopNow() {
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
        abandonFocus()
    }

    private fun requestFocus() {
        // The transient, duck-allowed request lets other audio lower its volume instead of
        // pausing.
        val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(ATTR).build()
        audio.requestAudioFocus(r); focus = r
    }

    private fun abandonFocus() { focus?.let { audio.abandonAudioFocusRequest(it) }; focus = null }

    companion object {
        private const val TAG = "WelrerexReply"
        /** 음성 사전의 asset 경로. */
        const val ASSET = "voice/voices.json"
        /** 확인음과 읽기 사이의 간격(ms). */
        const val READ_DING_MS = 200L

        // 알림 이벤트 용도 · 음성 콘텐츠
        private val ATTR: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
}
