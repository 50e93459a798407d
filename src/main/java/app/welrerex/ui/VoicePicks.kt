package app.welrerex.ui

import java.util.Collections

// 화면별 음성 선택지 명부 — 보이는 항목을 올리고 내린다.
// 여러 스레드에서 불릴 수 있어 동기화한다.
class VoicePicks {
    private val map = Collections.synchronizedMap(LinkedHashMap<Any, Entry>())
    private class Entry(val label: String, val enabled: Boolean, val action: () -> Unit)
    /**
     * Reusing an id replaces the entry but keeps its first position.
     */
    fun put(id: Any, label: String, enabled: Boolean, action: () -> Unit) { map[id] = Entry(label, enabled, action) }
    fun remove(id: Any) { map.remove(id) }
    /**
     * The map's own lock keeps put and remove out while the values are iterated.
     */
    fun options(): List<Pair<String, () -> Unit>> = synchronized(map) {
        map.values
            .filter { it.enabled && it.label.isNotBlank() }  // 꺼졌거나 라벨이 빈 항목은 뺀다
            .map { it.label to it.action }  // 넣은 순서 그대로
    }
}
