package app.welrerex.record

import java.io.IOException

/**
 * 잠근(암호화한) 값을 [key] 아래에 두는 [LogStore].
 *
 * - 열지 못한 값은 `${key}_bad0..` 손상 칸([BAD_MAX]개)으로 격리하고 [onBad]로 알린다.
 *   칸이 가득하면 가장 오래된 값을 버리고 한 칸씩 당긴다.
 * - 저장 실패는 [IOException]으로 알린다.
 */
class LockedStore(
    private val read: (String) -> String?,
    private val write: (key: String, value: String?) -> Boolean,
    private val open: (String) -> String?,
    private val lock: (String) -> String,
    private val key: String,
    private val onBad: () -> Unit = {},
) : LogStore {

    override fun load(): String? {
        val sealed = read(key) ?: return null
        // A throw from open and a null result both count as damage.
        runCatching { open(sealed) }.getOrNull()?.let { return it }
        // 손상: 빈 칸을 찾고, 없으면 가장 오래된 칸을 버리며 한 칸씩 당겨 끝 칸을 비운다.
        val slot = (0 until BAD_MAX).firstOrNull { read(badKey(it)) == null }
        // When full, slot 0 takes slot 1 and slot 1 takes slot 2, so slot 2 is reused for the new
        // value.
        val spare = if (slot != null) slot else { for (i in 1 until BAD_MAX) write(badKey(i - 1), read(badKey(i))); BAD_MAX - 1 }
        // 이미 격리된 값과 같으면 다시 보관하지 않는다.
        val seen = (0 until BAD_MAX).any { read(badKey(it)) == sealed }
        // 격리에 성공했을 때만 본체를 지운다.
        if (!seen && write(badKey(spare), sealed)) write(key, null)
        // A failing callback is swallowed so load still returns null.
        runCatching { onBad() }
        return null
    }

    @Throws(IOException::class)
    override fun save(text: String) {
        if (!write(key, lock(text))) throw IOException("locked store save")
    }

    /** 격리된 손상 값의 수. */
    fun badCount(): Int = (0 until BAD_MAX).count { read(badKey(it)) != null }

    /** 손상 칸의 키 — 원래 키에 묶는다. */
    private fun badKey(i: Int) = "${key}_bad$i"

    companion object {
        /** 손상 칸의 수 — 넘치면 가장 오래된 값이 버려진다. */
        const val BAD_MAX = 3
    }
}
