package app.welrerex.recorder.core

/**
 * 본인 녹음 템플릿(MFCC+DTW) 매칭 웨이크워드. 임계는 템플릿 간 DTW 거리 분포 × margin에서
 * 자동으로 정하거나 [fixedThreshold]로 고정한다.
 *
 * accept()는 16kHz 프레임 스트림을 받아 [Segmenter]로 발화 단위로 잘라 매칭한다.
 * flush()는 누적된 나머지 발화를 한 발화로 매칭. 오프라인 점수용 score(pcm)도 있다.
 */
class TemplateWakeWord(
    templates: List<ShortArray>,
    /** 자동 임계 배율(템플릿 간 평균 DTW 거리 × margin). */
    private val margin: Double = 2.0,
    /** 자동 임계의 하한. */
    private val minThreshold: Double = 8.0,
    /** 유성 구간 분할용 VAD 공급(세그멘터를 만들 때마다 새 인스턴스). */
    private val vadFactory: () -> VoiceActivityDetector = { EnergyVad() },
    /** 널이 아니면 자동 임계 대신 사용. */
    private val fixedThreshold: Double? = null,
    /** 슬라이딩 매칭이 시작점을 훑는 구간(ms). MAX_VALUE=전구간, 음수=슬라이딩 끔. */
    private val slideMaxStartMs: Int = 800,
    /** MFCC까지 끝난 템플릿 특징 — 있으면 templates 대신 사용(MFCC 재계산 없음). */
    features: List<Array<DoubleArray>>? = null,
) : WakeWordEngine {

    private val refs: List<Array<DoubleArray>> = features ?: templates.map { featuresOf(it) }

    override val engine = "template"

    private var seg = newSegmenter()

    // At least two recordings are needed so that the pairwise distances below have at least one
    // pair. Fifteen frames at the 10 ms hop is 150 ms.
    init { require(refs.size >= 2 && refs.all { it.size >= WakeTemplates.MIN_FRAMES }) { "본 녹음이 너무 짧거나 모자람(2번 이상 · 각 0.15초 이상)" } }

    /** 자동 임계 = 등록 본 간 쌍별 DTW 거리 평균 × margin(하한 minThreshold). */
    val autoThreshold: Double

    /** 실제 매칭 임계 — fixedThreshold가 있으면 그것, 없으면 autoThreshold. */
    val threshold: Double

    init {
        val pair = mutableListOf<Double>()
        for (i in refs.indices) for (j in i + 1 until refs.size) pair += Dtw.distance(refs[i], refs[j])
        // Distances equal to Double.MAX_VALUE are dropped. If none remain, the average falls back
        // to 0, so minThreshold applies. Example: pairs 5 and 7 give 6 × 2.0 = 12, which is at
        // least 8.
        autoThreshold = maxOf((pair.filter { it < Double.MAX_VALUE }.ifEmpty { listOf(0.0) }.average() * margin), minThreshold)
        threshold = fixedThreshold ?: autoThreshold
    }

    /** 매칭할 최소 프레임 수 = 가장 짧은 템플릿의 60%. */
    private val minFrames: Int = (refs.minOf { it.size } * 0.6).toInt()

    /** 16kHz PCM16 프레임을 받아, 발화가 끝나면 그 발화를 매칭. */
    override fun accept(frame: ShortArray): Boolean {
        val s = seg.accept(frame) ?: return false
        val hit = score(s.clip.pcm); s.clip.wipe(); return hit
    }

    /**
     * 발화가 끝났을 때 그 안에서 등록 단어 횟수를 돌려준다. wide면 [count] 그대로,
     * 아니면 [score]가 맞았을 때만 최소 1. 발화가 아직 없거나 불발이면 0.
     */
    override fun names(frame: ShortArray, wide: Boolean): Int {
        val s = seg.accept(frame) ?: return 0
        try {
            val pcm = s.clip.pcm
            // The wide path never calls score, so lastDistance and scored stay unchanged.
            return if (wide) count(pcm) else if (score(pcm)) count(pcm).coerceAtLeast(1) else 0
        } finally {
            s.clip.wipe()
        }
    }

    /**
     * 발화 안에서 등록 단어가 몇 번(최대 2) 나오는지 센다 — 창을 밀며 매칭하고, 맞으면
     * 그 창 길이만큼 건너뛴다. 하나도 없으면 발화 전체로 한 번 더 비교한다.
     */
    fun count(pcm: ShortArray): Int {
        val feats = Mfcc.features(trim(pcm), false)
        if (feats.size < minFrames) return 0
        var n = 0
        var pos = 0
        while (n < 2 && pos + minFrames <= feats.size) {
            var hitLen = 0
            matching@ for (ref in refs) {
                for (scale in WINDOW_SCALES) {
                    val len = (ref.size * scale).toInt()
                    if (len < minFrames || pos + len > feats.size) continue
                    // CMN is redone on each window so normalization matches the slice being
                    // compared.
                    if (Dtw.distance(ref, Mfcc.cmn(feats.copyOfRange(pos, pos + len))) <= threshold) {
                        hitLen = len; break@matching
                    }
                }
            }
            if (hitLen > 0) {
                n += 1
                pos += hitLen   // 겹치지 않게 한 단어 건너뜀
            } else pos += SLIDE_STEP
        }
        // The whole-utterance comparison runs only when no window matched, and it counts as one.
        if (n == 0 && refs.minOf { Dtw.distance(it, Mfcc.cmn(feats)) } <= threshold) n = 1
        return n
    }

    /** 마지막으로 점수를 낸 발화의 길이(ms, trim 후). */
    var lastSpeechMs = 0
        private set

    /** 마지막 발화의 최소 거리(본 여러 개 중 베스트). */
    var lastDistance = Double.NaN
        private set

    /** 점수 매칭을 한 발화 개수. */
    var scored = 0
        private set

    /** 이 말덩이가 등록한 단어와 닮았으면 true. 등록이 여러 본이면 어느 본에든 닮음. */
    fun score(pcm: ShortArray): Boolean {
        // At 16 kHz there are 16 samples per millisecond.
        val trimmed = trim(pcm); lastSpeechMs = trimmed.size / 16
        val feats = Mfcc.features(trimmed, false)
        if (feats.size < minFrames) { lastDistance = Double.NaN; return false }
        lastDistance = refs.minOf { bestMatch(it, feats) }
        scored++
        return lastDistance <= threshold
    }

    /**
     * 본 vs 발화의 DTW 최솟값 — 발화 전체 외에, 창 길이 배율별로 시작점을 밀며
     * 부분 창도 비교한다.
     */
    private fun bestMatch(ref: Array<DoubleArray>, feats: Array<DoubleArray>): Double {
        var best = Dtw.distance(ref, Mfcc.cmn(feats))
        if (slideMaxStartMs < 0) return best
        // The default of 800 ms lets a window start at frame 80 at most.
        val maxStartFrames = if (slideMaxStartMs == Int.MAX_VALUE) Int.MAX_VALUE else slideMaxStartMs / HOP_MS
        for (scale in WINDOW_SCALES) {
            val len = (ref.size * scale).toInt()
            // The len + 2 bound allows at least two start positions, at 0 and SLIDE_STEP.
            if (len < minFrames || feats.size < len + 2) continue
            var pos = 0
            while (pos + len <= feats.size && pos <= maxStartFrames) {
                best = minOf(best, Dtw.distance(ref, Mfcc.cmn(feats.copyOfRange(pos, pos + len))))
                pos += SLIDE_STEP
            }
        }
        return best
    }

    /** 세그멘터를 새로 만들어 누적 상태를 버림. */
    override fun reset() { seg = newSegmenter() }

    /** 누적된 나머지 발화를 플러시해 매칭. */
    fun flush(): Boolean { val s = seg.flush() ?: return false
        val hit = score(s.clip.pcm); s.clip.wipe(); return hit }

    private fun newSegmenter() =
        Segmenter(SegmenterConfig(JOIN_GAP_MS, MAX_PHRASE_MS, minSpeechMs = 150, preRollMs = 100), vadFactory())

    companion object {
        private const val HOP_MS = 10
        private const val JOIN_GAP_MS = 500
        private const val MAX_PHRASE_MS = 5000
        /** 슬라이딩 시작점 간격(프레임). */
        private const val SLIDE_STEP = 2
        /** 슬라이딩 창 길이 배율(템플릿 길이 기준). */
        private val WINDOW_SCALES = doubleArrayOf(0.75, 0.85, 1.0, 1.15, 1.30)

        /** trim+MFCC까지 끝난 템플릿 특징. */
        fun featuresOf(pcm: ShortArray): Array<DoubleArray> = Mfcc.features(trim(pcm))

        /** 미리 계산한 템플릿 특징으로 엔진을 만든다(MFCC 재계산 없음). */
        fun ofFeatures(features: List<Array<DoubleArray>>, fixedThreshold: Double? = null,
                       slideMaxStartMs: Int = 800,
                       vadFactory: () -> VoiceActivityDetector = { EnergyVad() }) =
            TemplateWakeWord(emptyList(), vadFactory = vadFactory, fixedThreshold = fixedThreshold,
                slideMaxStartMs = slideMaxStartMs, features = features)

        /**
         * 소리 난 구간만 남김 — 최대 RMS의 10% 이상인 첫 프레임부터 마지막 프레임까지
         * (프레임 320샘플 단위).
         */
        fun trim(pcm: ShortArray): ShortArray {
            val frames = Pcm.frames(pcm)
            if (frames.isEmpty()) return pcm
            val rmsList = frames.map(Pcm::rms)
            val thr = rmsList.max() * 0.1
            val first = rmsList.indexOfFirst { it >= thr }
            val last = rmsList.indexOfLast { it >= thr }
            if (first < 0) return ShortArray(0)
            // Frame indices become sample offsets at 320 samples per frame. Example: first=2 and
            // last=5 keep samples 640 to 1920.
            return pcm.copyOfRange(first * 320, (last + 1) * 320)
        }
    }
}
