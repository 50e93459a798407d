package app.welrerex.recorder.core

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 등록 샘플 보관소. 낱개 파일 + atomic rename — 쓰는 도중 강제종료가 나도 본 파일은
 * 오염되지 않는다. 읽을 때는 파일마다 독립 검증해서 하나가 깨져도 나머지를 살린다.
 *
 * 저장 값은 MFCC feature(float32, 12차원)다.
 *
 * @param sealer 파일 바이트를 봉인/개봉한다. 파일 이름을 함께 넘긴다.
 */
class WakeTemplates(private val dir: File, private val sealer: Sealer) {

    /** t<번호>.feat 파일들, 이름순. */
    private fun paths() = dir.listFiles()
        ?.filter { it.name.endsWith(".feat") }
        ?.sortedBy { it.name }
        ?: emptyList()

    /** 유효성과 무관하게 디스크의 파일 개수. */
    fun count(): Int = paths().size

    @Throws(IOException::class)
    fun add(pcm: ShortArray): Int {
        val feats = TemplateWakeWord.featuresOf(pcm)
        // Matches decode's lower bound, so a sample accepted here is never quarantined later by
        // load for being too short.
        require(feats.size >= MIN_FRAMES) { "너무 짧음(0.15초 미만)" }

        dir.mkdirs()

        // Max number plus one, not count plus one, so names freed by deletion or quarantine below
        // the maximum are not reused.
        val nextNo = (paths().mapNotNull { NUM.find(it.name)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0) + 1
        // Zero padding keeps name order equal to number order up to 999.
        val target = File(dir, "t%03d.feat".format(nextNo))
        val temp = File(dir, "${target.name}.tmp")

        // The sealed bytes are bound to the final name, which load passes to open, and the ".tmp"
        // name is skipped by paths().
        temp.writeBytes(sealer.seal(encode(feats), target.name))
        // renameTo returns false rather than throwing, so check turns a failed rename into an
        // exception.
        check(temp.renameTo(target)) { "본 파일 이름 바꾸기 실패" }

        return count()
    }

    /**
     * 품질 게이트를 통과한 경우에만 파일을 쓴다.
     */
    @Throws(IOException::class)
    fun addChecked(pcm: ShortArray): EnrollIssue? {
        // load() can move broken files into broken/ before the check runs.
        WakeQuality.check(pcm, load())?.let { return it }
        add(pcm)
        return null
    }

    /** load()가 마지막으로 만난 망가진 파일. */
    var lastBroken: String? = null
        private set

    /**
     * 유효한 샘플만 반환. 복호화/디코드에 실패한 파일은 broken/로 격리하고 건너뛴다.
     */
    fun load(): List<Array<DoubleArray>> {
        val out = mutableListOf<Array<DoubleArray>>()
        for (f in paths()) {
            // Any exception counts as broken, including decode's shape check and buffer underflow.
            runCatching { decode(sealer.open(f.readBytes(), f.name)) }
                .onSuccess { out += it }
                .onFailure { e ->
                    val q = File(dir, "broken").apply { mkdirs() }
                    // The timestamp prefix keeps repeated quarantines of the same name from
                    // colliding.
                    f.renameTo(File(q, "${System.currentTimeMillis()}-${f.name}"))
                    lastBroken = "${f.name}: ${e.javaClass.simpleName}"
                }
        }
        return out
    }

    fun clear() {
        paths().forEach { it.delete() }
        File(dir, "broken").deleteRecursively()
    }

    companion object {
        const val MIN_FRAMES = 15
        private const val DIM = 12
        private val NUM = Regex("""^t(\d+)\.feat$""")

        /** [프레임 수:int32][프레임마다 float32 × DIM], little-endian. */
        fun encode(f: Array<DoubleArray>): ByteArray {
            // 15 frames take 4 + 15 × 12 × 4 = 724 bytes.
            val buf = ByteBuffer.allocate(4 + f.size * DIM * 4).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(f.size)
            for (frame in f) {
                require(frame.size == DIM)
                // Narrowing to float32 means decoded values may differ slightly from the doubles
                // passed in.
                for (c in frame) buf.putFloat(c.toFloat())
            }
            return buf.array()
        }

        fun decode(bytes: ByteArray): Array<DoubleArray> {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val n = buf.int

            // The 2000-frame cap and exact-length check reject truncated or padded data before
            // allocating, and keep n × 48 from overflowing.
            require(n in MIN_FRAMES..2000 && bytes.size == 4 + n * DIM * 4) { "본 모양이 틀림" }

            return Array(n) { DoubleArray(DIM) { buf.float.toDouble() } }
        }
    }
}
