package app.welrerex.record

import kotlinx.serialization.json.Json

/** 오픈소스 라이선스 목록 파싱 및 표시. */
object OssNotices {
    private val json = Json { ignoreUnknownKeys = true }

    /** 항목이 있고 개수가 count 와 정확히 같을 때만 성공 — 디코드 실패는 null. */
    fun parse(text: String?): OssFile? {
        text ?: return null
        val file = runCatching { json.decodeFromString<OssFile>(text) }.getOrNull() ?: return null
        // Count must equal items.size; for example, count 3 with two items returns null.
        return if (file.items.isEmpty() || file.count != file.items.size) null else file
    }

    /**
     * Unnamed licenses are dropped, and if none remain the line shows "?".
     */
    fun line(i: OssItem): String =
        "${i.lib} ${i.version} — ${i.licenses.mapNotNull { it.name }.joinToString(" · ").ifEmpty { "?" }}"
}
