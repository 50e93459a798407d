package app.welrerex.record

/** 방문별 메모 저장소 */
interface MemoStore {
    /**
     * Memos are grouped by visitId; list reads back one visit's memos.
     */
    fun add(visitId: String, m: VisitMemo)
    fun list(visitId: String): List<VisitMemo>
}
