package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.draft.VoiceReady
import app.welrerex.record.UsageLog

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.delay

/**
 * On the voice step with voice input and a reason why the mic is off, shows that reason after a
 * 1.5 s delay and logs it when [VoiceReady.note] reports a new entry.
 */
internal suspend fun voiceOffBlock(
    voiceStep: Boolean,
    inputNow: String,
    voiceWhy: String?,
    voiceOffLast: AtomicReference<String?>,
    voiceOff: MutableState<String?>,
    step: MutableState<Step>,
    log: UsageLog,
) {
    // Any failed condition clears the shown reason at once, without the delay.
    if (!(voiceStep && inputNow == "input.voice" && voiceWhy != null)) {
        voiceOff.value = null
        // No reason left: forget the last logged one.
        if (voiceWhy == null) voiceOffLast.set(null)
        return
    }
    // Wait 1.5 s before showing the reason.
    delay(1500)
    voiceOff.value = voiceWhy
    // Log only when VoiceReady.note returns a new entry.
    val logged = VoiceReady.note(inputNow, voiceWhy, stepName(step.value), voiceOffLast.get())
    if (logged != null) {
        // The next note call receives this entry as its previous value.
        voiceOffLast.set(logged)
        log.log("error", "voice_off", "sys", voiceWhy)
    }
}
