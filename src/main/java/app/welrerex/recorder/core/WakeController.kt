package app.welrerex.recorder.core

/**
 * 항상듣기 흐름.
 *
 * 호출이름 감지 → [mode] 반응 → 녹음 → 세그먼트 넘김 →
 * 묵음이 [idleBackMs] 이어지면 이름 대기로 복귀.
 * 대기 모드([standby])에서는 호출이름을 두 번 불러야 해제됩니다.
 */
class WakeController(
    private val wake: WakeWordEngine?,
    private val segmenterConfig: SegmenterConfig,
    private val vadFactory: () -> VoiceActivityDetector = { EnergyVad() },
    var mode: ResponseMode = ResponseMode.DING_AND_SCREEN,
    /** 녹음 중 이만큼 묵음이 이어지면 이름 대기로 복귀. */
    private val idleBackMs: Int = 8_000,
    private val effect: (WakeEffect) -> Unit,
) {
    var state: ListenState = ListenState.OFF
        private set

    private var segmenter: Segmenter = Segmenter(segmenterConfig, vadFactory())
    private var silenceMs = 0
    private var muteLeftMs = 0
    private var wakeByName = false

    /** 누적 시간 (프레임당 20ms). */
    private var clockMs = 0L
    private val doubleName = DoubleName()

    /** 대기 모드 — 켜져 있으면 호출이름을 두 번 불러야 해제. */
    @Volatile
    var standby: Boolean = false
        set(value) {
            field = value
            doubleName.reset()
        }

    /** 이름 대기로 전환. */
    fun startWaiting() {
        wake?.reset()
        transition(ListenState.WAITING_FOR_NAME, byName = false)
    }

    /** 녹음 버튼 — 이미 녹음 중이면 무시. */
    fun micButton() {
        // RESPONDING is not RECORDING, so the button skips the remaining mute and records at once.
        if (state == ListenState.RECORDING) return
        startRecording(byName = false, mute = 0)
    }

    /** 청취 끝 (녹음 중이면 세그먼트를 넘기고 마침). */
    fun stop() {
        if (state == ListenState.RECORDING) {
            // Only RECORDING feeds the segmenter, so other states have nothing to flush.
            segmenter.flush()?.let { effect(WakeEffect.SegmentReady(it)) }
        }
        transition(ListenState.OFF, byName = false)
    }

    /** 오디오 프레임 하나 처리. */
    fun accept(frame: ShortArray) {
        // Assumes every frame is 20 ms; the clock advances even while OFF.
        clockMs += 20
        when (state) {
            ListenState.OFF -> {}
            ListenState.WAITING_FOR_NAME -> {
                val engine = wake ?: return
                if (!standby) {
                    if (engine.accept(frame)) onName()
                } else {
                    // 한 프레임에서 최대 두 번의 호출까지 셈.
                    val n = engine.names(frame, doubleName.waiting(clockMs)).coerceAtMost(2)
                    repeat(n) {
                        // Once a release clears standby, the rest of this frame's counts are
                        // ignored.
                        if (!standby) return@repeat
                        when (doubleName.name(clockMs)) {
                            NameStep.FIRST -> effect(WakeEffect.StandbyFirstName)
                            NameStep.RELEASE -> {
                                // The standby setter also resets doubleName, so a later standby
                                // starts counting from zero.
                                standby = false
                                engine.reset()
                                effect(WakeEffect.StandbyRelease)
                            }
                        }
                    }
                }
            }
            ListenState.RESPONDING -> {
                muteLeftMs -= 20
                // Keeps the byName flag from onName through the mute phase into RECORDING.
                if (muteLeftMs <= 0) transition(ListenState.RECORDING, byName = wakeByName)
            }
            ListenState.RECORDING -> {
                val done = segmenter.accept(frame)
                if (done != null) {
                    effect(WakeEffect.SegmentReady(done))
                    silenceMs = 0
                } else if (segmenter.isInSpeech) {
                    silenceMs = 0
                } else {
                    silenceMs += 20
                    // Without a wake engine there is nothing to wait for, so recording keeps going
                    // through any silence.
                    if (silenceMs >= idleBackMs && wake != null) startWaiting()
                }
            }
        }
    }

    private fun onName() {
        when (mode) {
            ResponseMode.DING_AND_SCREEN -> {
                effect(WakeEffect.PlayDing)
                effect(WakeEffect.ShowBanner("말씀하세요"))
            }
            ResponseMode.VOICE -> {
                effect(WakeEffect.Speak(VOICE_REPLY))
                effect(WakeEffect.ShowBanner("말씀하세요"))
            }
            ResponseMode.SCREEN_ONLY -> effect(WakeEffect.ShowBanner("말씀하세요"))
            ResponseMode.SILENT -> {}
        }
        startRecording(byName = true, mute = mode.muteMs)
    }

    private fun startRecording(byName: Boolean, mute: Int) {
        // A fresh segmenter per recording, so no audio from an earlier take is carried over.
        segmenter = Segmenter(segmenterConfig, vadFactory())
        silenceMs = 0
        muteLeftMs = mute
        // 음소거 시간이 있으면 응답 중 상태를 거쳐 녹음으로.
        transition(if (mute > 0) ListenState.RESPONDING else ListenState.RECORDING, byName)
    }

    private fun transition(next: ListenState, byName: Boolean) {
        state = next
        wakeByName = byName
        effect(WakeEffect.StateChanged(next, byName))
    }

    companion object {
        /** VOICE 모드에서 말하는 응답 문장. */
        const val VOICE_REPLY = "네, 말씀하세요"
    }
}
