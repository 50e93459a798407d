package app.welrerex.recorder.core

/**
 * 발화 분절기. VAD를 프레임마다 먹여서
 *
 * - **켜짐(onset)** — 첫 음성 프레임에서 열린다. pre-roll(경계 앞 [SegmenterConfig.preRollMs])을
 *   시드로 깔아 첫 음절이 잘리지 않게 한다.
 * - **컷(pause)** — 연속 무음이 [SegmenterConfig.pauseCutMs] 에 닿으면 닫는다.
 * - **강제 컷(forcedCut)** — 구간 길이가 [SegmenterConfig.maxSegmentMs] 에 닿으면 무음을
 *   기다리지 않고 자른다.
 *
 * 모든 판정은 프레임(20ms) 개수로 한다. 스레드 비보장.
 */
class Segmenter(
    private val config: SegmenterConfig,
    private val vad: VoiceActivityDetector,
) {
    /** 발화 구간 안에 있는가. */
    val isInSpeech: Boolean get() = inSpeech

    // 프레임 하나 = 320표본 = 20ms
    private val frameMs = 20
    /**
     * Integer division rounds down: 300 ms gives 15 frames, and 310 ms also gives 15.
     */
    private val preRollFrames = config.preRollMs / frameMs

    // 상시 pre-roll 링버퍼 — 마지막 preRollMs분의 무음 프레임만 담는다.
    private val preRoll = ArrayDeque<ShortArray>()

    private var inSpeech = false
    private var buf = ArrayList<ShortArray>()
    private var segStartMs = 0L
    private var clockMs = 0L
    private var speechMs = 0
    private var silenceRunMs = 0
    private var nextIndex = 0

    /**
     * 프레임(320 표본) 하나를 먹인다. 이 프레임으로 구간이 확정됐으면 [Segment],
     * 아직 열린 중이면(또는 너무 짧아 폐기됐으면) null.
     */
    fun accept(frame: ShortArray): Segment? {
        require(frame.size == 320) {
            "프레임 크기는 320표본이어야 함: ${frame.size}"
        }
        val speech = vad.isSpeech(frame)
        val ts = clockMs
        clockMs += frameMs

        if (!inSpeech) {
            if (speech) {
                // 켜짐 — pre-roll 을 시드로 깔고 이 프레임부터 모은다.
                inSpeech = true
                buf = ArrayList(preRoll)
                // The start is moved back by the pre-roll. An onset frame at 1000 ms with 15
                // pre-roll frames starts at 700 ms.
                segStartMs = ts - preRoll.size * frameMs
                preRoll.clear()
                buf.add(frame)
                speechMs = frameMs
                silenceRunMs = 0
            } else {
                preRoll.addLast(frame)
                if (preRoll.size > preRollFrames) preRoll.removeFirst()
            }
            return null
        }

        // 발화 구간 안 — 이 프레임도 클립에 넣는다.
        buf.add(frame)
        if (speech) {
            speechMs += frameMs
            silenceRunMs = 0
        } else {
            silenceRunMs += frameMs
        }

        // 무음 컷이 강제 컷보다 우선 — 같은 프레임에 겹치면 정상 컷으로 닫는다.
        if (silenceRunMs >= config.pauseCutMs) {
            val seg = close(forced = false)
            inSpeech = false
            return seg
        }
        // Length counts from the moved-back start, so pre-roll and silence count toward
        // maxSegmentMs. The segment stays open, and the next piece gets no pre-roll.
        if (clockMs - segStartMs >= config.maxSegmentMs) {
            val seg = close(forced = true)
            buf = ArrayList()
            segStartMs = clockMs // 발화는 이어진다 — 조각내기만 한다.
            // The next piece must reach minSpeechMs from its own speech frames, or it is dropped.
            speechMs = 0
            silenceRunMs = 0
            return seg
        }
        return null
    }

    /**
     * 녹음 종료 시 열린 구간을 닫는다 — 마지막 멈춤을 기다리지 않고.
     */
    fun flush(): Segment? {
        if (!inSpeech) return null
        inSpeech = false
        return close(forced = false)
    }

    /** 열린 구간·pre-roll·VAD 상태를 비운다. index 는 이어진다. */
    fun reset() {
        // clockMs is kept, so later timestamps continue on the same stream clock.
        inSpeech = false
        buf = ArrayList()
        preRoll.clear()
        speechMs = 0
        silenceRunMs = 0
        vad.reset()
    }

    private fun close(forced: Boolean): Segment? {
        val frames = buf
        buf = ArrayList()
        // 음성 프레임 합이 minSpeechMs 보다 짧은 구간은 폐기한다.
        if (speechMs < config.minSpeechMs) return null
        val pcm = ShortArray(frames.size * 320)
        frames.forEachIndexed { i, f -> f.copyInto(pcm, i * 320) }
        return Segment(
            index = nextIndex++,
            startMs = segStartMs,
            endMs = clockMs,
            clip = AudioClip(pcm),
            forcedCut = forced,
        )
    }
}
