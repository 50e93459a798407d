/*
 * Keeps memos and visit snapshots as sealed JSON files in one directory. Each write encodes the
 * object to UTF-8 JSON, seals it with the file name as the second argument, and saves it through a
 * temporary file that is renamed into place. Reads open the bytes with the same name. Every visit
 * id is checked before any file name is built from it.
 */
package app.welrerex.recorder.core

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException
import kotlinx.serialization.json.Json

/**
 * MemoStore의 암호화 파일 어댑터.
 *
 * - 원자 쓰기: 임시 파일에 쓰고 .bin으로 rename.
 * - 방문 id 접두어와 .bin 확장자로 우리 파일만 골라 읽음.
 *
 * @param dir 전용 디렉토리
 * @param sealer 파일 내용을 봉인·해제하는 Sealer
 */
class FileMemoStore(
    private val dir: File,
    private val sealer: Sealer,
) : MemoStore {

    /**
     * With ignoreUnknownKeys, a file that holds extra fields still decodes instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // The result of mkdirs is ignored, so a directory that can't be made only shows up later,
        // when a write throws IOException.
        dir.mkdirs()
    }

    @Throws(IOException::class)
    override fun put(memo: Memo) {
        val name = memoName(memo.visitId, memo.seq)
        val plain = json.encodeToString(Memo.serializer(), memo).toByteArray(Charsets.UTF_8)
        // The same name is passed to open on read, so renaming a sealed file changes what open
        // receives.
        writeAtomic(name, sealer.seal(plain, name))
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun memos(visitId: String): List<Memo> {
        checkId(visitId)
        // The trailing hyphen keeps visit "a1" from matching files of "a12".
        val prefix = "memo-$visitId-"
        // listFiles gives null when the directory can't be listed, and orEmpty turns that into an
        // empty list.
        return dir.listFiles().orEmpty()
            .filter { it.name.startsWith(prefix) && it.name.endsWith(".bin") }
            .mapNotNull { f ->
                try {
                    val plain = sealer.open(f.readBytes(), f.name)
                    json.decodeFromString(Memo.serializer(), plain.toString(Charsets.UTF_8))
                } catch (e: Sealer.SealBroken) {
                    null  // 깨진 파일은 건너뜀(크래시 금지) — 나머지 메모는 그대로 반환
                }
            }
            .sortedBy { it.seq }
    }

    @Throws(IOException::class)
    override fun putSnapshot(s: VisitSnapshot) {
        val name = snapName(s.visitId)
        val plain = json.encodeToString(VisitSnapshot.serializer(), s).toByteArray(Charsets.UTF_8)
        writeAtomic(name, sealer.seal(plain, name))
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun snapshot(visitId: String): VisitSnapshot? {
        val f = File(dir, snapName(visitId))
        // A missing file and a broken seal both give null.
        if (!f.exists()) return null
        return try {
            val plain = sealer.open(f.readBytes(), f.name)
            json.decodeFromString(VisitSnapshot.serializer(), plain.toString(Charsets.UTF_8))
        } catch (e: Sealer.SealBroken) {
            null  // 스냅샷 깨짐 → 없는 것으로 처리
        }
    }

    // --- private helpers ---

    @Throws(IOException::class)
    private fun writeAtomic(name: String, bytes: ByteArray) {
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the temp file is deleted and the write is reported as an
        // IOException.
        if (!tmp.renameTo(File(dir, name))) {
            tmp.delete()
            throw IOException("저장 실패: $name")
        }
    }

    private fun memoName(visitId: String, seq: Int): String {
        checkId(visitId)
        // Seq 7 for visit v1 gives "memo-v1-00007.bin".
        return "memo-$visitId-${seq.toString().padStart(5, '0')}.bin"
    }

    private fun snapName(visitId: String): String {
        checkId(visitId)
        return "snap-$visitId.bin"
    }

    private fun checkId(id: String) {
        // The id must be 1 to 40 letters, digits or underscores, with no hyphen or path separator.
        // Otherwise require throws IllegalArgumentException.
        require(id.matches(Regex("[A-Za-z0-9_]{1,40}"))) { "방문 id 형식이 맞지 않음" }
    }
}
