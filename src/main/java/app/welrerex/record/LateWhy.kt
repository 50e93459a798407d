package app.welrerex.record

/**
 * 기한이 지난 뒤에 처리한 기록의 "왜 늦었나" 메모를 기록 id 단위로 잇는다.
 *
 * - 메모는 [store]에 한 줄에 하나씩(`id\t사유`) 저장한다. 읽기·저장 실패는 조용히 넘긴다.
 * - [MAX]개를 넘으면 가장 오래된 것부터 떼어 내 무한정 자라지 않게 한다.
 */
class LateWhy(private val store: LogStore) {

    private val lock = Any()
    private val map = LinkedHashMap<String, String>() // 삽입 순서 = 오래됨 순(FIFO 한도)

    init {
        runCatching {
            store.load()?.lines()?.forEach { line ->
                val p = line.split("\t")
                // A line whose reason holds a tab splits into more than two parts and is dropped
                // on load.
                if (p.size == 2 && p[0].isNotBlank()) map[p[0]] = p[1]
            }
        }
    }

    private fun persist() {
        runCatching { store.save(map.entries.joinToString("\n") { "${it.key}\t${it.value}" }) }
    }

    /** 지연 사유를 남긴다. 이미 달려 있으면 건드리지 않는다 — 첫 입력이 우선. */
    fun note(recordId: String, why: String) {
        synchronized(lock) {
            if (!map.containsKey(recordId)) {
                map[recordId] = UsageLog.cleanName(why)
                // Trims right after the insert, so the map never exceeds MAX; the 201st note drops
                // the oldest.
                while (map.size > MAX) map.remove(map.keys.first())
                persist()
            }
        }
    }

    /** 기록의 사유를 꺼내며 지운다. 없으면 null. */
    fun take(recordId: String): String? = synchronized(lock) {
        val why = map.remove(recordId)
        // Writes only when something was removed.
        if (why != null) persist()
        why
    }

    /** 모든 사유를 비운다. */
    fun clear() = synchronized(lock) { map.clear(); persist() }

    companion object {
        // 메모의 상한. 넘치면 가장 오래된 것부터 떼어 낸다.
        const val MAX = 200
    }
}
