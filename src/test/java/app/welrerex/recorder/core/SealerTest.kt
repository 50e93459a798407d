/*
 * Checks Sealer, which seals bytes under an AES key bound to a name and opens them only with the
 * same key and name. Each seal uses a fresh IV, so sealing twice never gives the same bytes. open
 * throws SealBroken for a changed byte, a wrong name, a wrong key, a changed first byte or a
 * cut-short box. FileMemoStore and WakeTemplates skip files that will not open, and WakeTemplates
 * moves them into a broken folder.
 */
package app.welrerex.recorder.core

import java.io.File
import java.nio.file.Files
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SealerTest {
    /**
     * The key is 32 copies of byte b, so sealer(2) holds a different key.
     */
    private fun sealer(b: Int) = Sealer { SecretKeySpec(ByteArray(32) { b.toByte() }, "AES") }
    private val s = sealer(1)
    private fun broken(f: () -> Unit) = assertTrue(runCatching(f).exceptionOrNull() is Sealer.SealBroken)

    @Test fun whatIsSealedOpensWithTheSameKeyAndName() {
        val box = s.seal("기록".toByteArray(), "memo-a-00000.bin")
        assertEquals("기록", String(s.open(box, "memo-a-00000.bin")))
        assertFalse(box.contentEquals(s.seal("기록".toByteArray(), "memo-a-00000.bin")))  // a fresh IV each time
        // Empty input seals and opens back to empty.
        assertArrayEquals(ByteArray(0), s.open(s.seal(ByteArray(0), "x"), "x"))
    }

    @Test fun aBrokenBoxIsRefused() {
        val box = s.seal("기록".toByteArray(), "a")
        // Changing one byte in the middle of the box breaks it.
        broken { s.open(box.copyOf().also { it[20] = (it[20] + 1).toByte() }, "a") }
        broken { s.open(box, "b") }
        broken { sealer(2).open(box, "a") }
        broken { s.open(box.copyOf().also { it[0] = 2 }, "a") }
        // A box cut to 28 bytes is refused.
        broken { s.open(box.copyOf(28), "a") }
    }

    @Test fun aBrokenFileIsSkippedByTheStores() {
        val dir = Files.createTempDirectory("sealed").toFile()
        val store = FileMemoStore(dir, s)
        listOf(0, 1).forEach { store.put(Memo("v", it, 0, 0, "글$it", "fake", false, false)) }
        // Memo files are named by visit and a five-digit sequence; 40 zero bytes replace memo 0.
        File(dir, "memo-v-00000.bin").writeBytes(ByteArray(40))
        assertEquals(listOf(1), store.memos("v").map { it.seq })
        val t = WakeTemplates(File(dir, "wake"), s)
        t.add(Tones.tone(600.0, 500)); t.add(Tones.tone(600.0, 500, 1))
        // The second template's file is overwritten, leaving one readable template.
        File(dir, "wake/t001.feat").writeBytes(ByteArray(40))
        assertEquals(1, t.load().size)
        assertEquals(1, t.count())
        // The unreadable template is moved into wake/broken, so count() no longer sees it.
        assertTrue(File(dir, "wake/broken").list()!!.single().endsWith("t001.feat"))
    }
}
