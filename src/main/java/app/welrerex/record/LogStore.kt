package app.welrerex.record

import java.io.IOException

/** 로그 텍스트를 읽고 쓰는 저장소 */
interface LogStore {
    /**
     * Null means no text is held; MemoryLogStore starts that way.
     */
    fun load(): String?

    @Throws(IOException::class)
    fun save(text: String)
}
