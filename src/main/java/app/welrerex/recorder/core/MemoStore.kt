package app.welrerex.recorder.core

/** 방문 메모와 스냅샷 저장소. */
interface MemoStore {
    fun put(memo: Memo)

    /** 방문의 메모들, seq 순. */
    fun memos(visitId: String): List<Memo>

    fun putSnapshot(s: VisitSnapshot)

    /** 없으면 null. */
    fun snapshot(visitId: String): VisitSnapshot?
}
