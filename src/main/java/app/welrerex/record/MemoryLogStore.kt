package app.welrerex.record

/** 메모리에 두는 로그 저장소 */
class MemoryLogStore(var text: String? = null) : LogStore {
    override fun load() = text
    /**
     * Replaces the held text entirely and never throws IOException.
     */
    override fun save(text: String) { this.text = text }
}
