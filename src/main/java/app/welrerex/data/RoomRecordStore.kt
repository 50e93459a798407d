package app.welrerex.data

import android.util.Log
import app.welrerex.record.MemoStore
import app.welrerex.record.OutboxEntry
import app.welrerex.record.OutboxStore
import app.welrerex.record.VisitMemo
import javax.crypto.AEADBadTagException

/** 방문 메모·아웃박스의 [MemoStore]·[OutboxStore] Room 구현.
 *  - 본문은 [cipher]로 봉인해 저장하고, 꺼낼 때만 복호화한다.
 *  - 복호화할 수 없는 아웃박스 행은 **폐기 + 경고 로그**로 처리하고, 나머지 예외는 그대로 던진다.
 */
class RoomRecordStore(
    private val dao: RecordDao,
    private val cipher: DraftCipher,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : MemoStore, OutboxStore {

    override fun add(visitId: String, m: VisitMemo) = dao.addMemo(
        VisitMemoEntity(
            id = m.id, visitId = visitId, textEnc = cipher.seal(m.text, "vmemo|${m.id}"),
            occurredAt = m.occurredAt, source = m.source, createdAtMs = nowMs(), hint = m.hint,
        )
    )

    override fun list(visitId: String): List<VisitMemo> = dao.memos(visitId).map {
        VisitMemo(it.id, cipher.open(it.textEnc, "vmemo|${it.id}"), it.occurredAt, it.source, it.hint)
    }

    override fun all(): List<OutboxEntry> = dao.outbox().mapNotNull {
        try {
            OutboxEntry(
                recordId = it.recordId, visitId = it.visitId,
                // 복호화 AAD는 recordId에 묶여 있다.
                body = cipher.open(it.bodyEnc, "outbox|${it.recordId}"),
                attempts = it.attempts, nextAtMs = it.nextAtMs, state = it.state,
            )
        } catch (e: Throwable) {
            when (e) {
                // 복구 불능 — 상실을 인정하고 치운다(키 회수는 영구적이라 남겨둬도 매번 같은 자리서 터진다).
                is AEADBadTagException,
                is IllegalArgumentException,
                is IllegalStateException -> {
                    Log.w("Outbox", "unreadable row dropped · ${e.javaClass.simpleName}")
                    dao.removeOutbox(it.recordId)
                    null
                }
                // 그 외 예외는 삼키지 않고 그대로 다시 던진다.
                else -> throw e
            }
        }
    }

    override fun put(e: OutboxEntry) {
        dao.putOutbox(
            OutboxEntity(
                // 봉인 AAD를 recordId에 묶어 대기열 바이트를 다른 행/문맥으로 못 옮긴다.
                e.recordId, e.visitId, cipher.seal(e.body, "outbox|${e.recordId}"),
                e.attempts, e.nextAtMs, e.state, nowMs(),
            )
        )
    }

    override fun remove(recordId: String) = dao.removeOutbox(recordId)
}
