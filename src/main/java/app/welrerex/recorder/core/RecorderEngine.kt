package app.welrerex.recorder.core

import java.io.IOException
import java.util.TreeSet
import kotlinx.coroutines.delay

/**
 * 방문 한 번을 운전하는 엔진: 세그먼트 → STT → 빠진 번호 없는 메모 줄(seq 0,1,2…).
 *
 *  1) 저장 성공 번호 사본을 스냅샷으로 남긴다.
 *  2) 저장이 실패하면 그 메모를 건너뛰지 않는다. 보류로 멈추고, 다음 drain 때 먼저 재시도.
 *  3) STT 실패는 오류가 아니라 "메모 하나"다(텍스트 비움, 입력 필요 표시).
 */
class RecorderEngine(
    private val stt: SpeechToText,
    private val store: MemoStore,
    private val clock: Clock,
    private val config: VisitConfig = VisitConfig(),
    private val onEvent: (RecorderEvent) -> Unit = {},
) {
    var state: VisitState? = null
        private set
    var visitId: String? = null
        private set

    /** 저장 확인된 번호 사본 — 스냅샷에 담긴다. */
    private val savedSeqs: TreeSet<Int> = sortedSetOf()

    /** 아직 저장되지 않은 메모(순서 유지). 저장 실패 시 여기서 멈춤. */
    private val pending = ArrayDeque<Memo>()

    private var nextSeq = 0
    private var startedAtMs = 0L
    private var lastSnapshotMs = 0L

    /**
     * 새 방문을 시작하거나, 폰이 멈춘 뒤 되돌아오면 이어간다.
     * 저장소의 메모에서 다음 번호를 세고, 스냅샷이 있으면 거기서 다시 시작한다.
     */
    fun startOrResume(id: String) {
        val memos = store.memos(id)
        val snap = store.snapshot(id)
        visitId = id
        // The start time comes from the snapshot when there is one, so the max-length limit keeps
        // counting across a resume.
        startedAtMs = snap?.startedAtMs ?: clock.nowMs()
        // The resume counts as fresh, so the first periodic snapshot waits a full interval.
        lastSnapshotMs = clock.nowMs()
        state = snap?.state ?: VisitState.RECORDING
        savedSeqs.clear()
        savedSeqs.addAll(memos.map { it.seq })
        // Next number is one past the highest stored seq, or 0 for an empty store; stored 0,1,2
        // gives 3. Stored 0,1,3 gives 4, so the gap is not refilled.
        // A memo of this visit still queued after a failed save counts as stored, so its number
        // is not given out again.
        nextSeq = ((memos + pending.filter { it.visitId == id }).maxOfOrNull { it.seq } ?: -1) + 1
    }

    /** 엔드포인팅이 자른 구간 하나를 메모 하나로. */
    suspend fun onSegment(seg: Segment, spokenAtMs: Long): Memo? {
        val id = visitId ?: error("방문이 시작되지 않음")
        if (state != VisitState.RECORDING) {
            seg.clip.wipe() // 버려진 클립도 기기에서 지운다
            return null
        }
        val result = try {
            stt.transcribe(seg.clip)
        } finally {
            // STT를 거친 원시 오디오는 즉시 지운다 — 성공·오류 모두.
            seg.clip.wipe()
        }
        // The number is taken only after transcribe returns, so a thrown STT error uses no seq. A
        // NeedsTyping result still gets one.
        val seq = nextSeq++
        val memo = Memo(
            visitId = id,
            seq = seq,
            spokenAtMs = spokenAtMs,
            durationMs = seg.endMs - seg.startMs,
            text = (result as? SttResult.Text)?.text?.trim().orEmpty(),
            engine = when (result) {
                is SttResult.Text -> result.engine
                is SttResult.NeedsTyping -> result.engine
            },
            needsTyping = result !is SttResult.Text || result.text.isBlank(),
            forcedCut = seg.forcedCut,
        )
        pending.addLast(memo)
        drain()
        return memo
    }

    /**
     * 이미 STT를 마친 결과를 메모 하나로 **큐에 추가**한다.
     * 단일 저장 경로 `drain`이 "한 번에 하나씩 순서대로 + 실패 시 건너뜀 금지"를
     * 그대로 강제한다. 번호는 자동: 말과 섞여도 빠진 번호 없이 붙는다.
     */
    suspend fun onText(result: SttResult, spokenAtMs: Long, durationMs: Long): Memo? {
        val id = visitId ?: error("방문이 시작되지 않음")
        if (state != VisitState.RECORDING) return null
        val seq = nextSeq++
        val memo = Memo(
            visitId = id,
            seq = seq,
            spokenAtMs = spokenAtMs,
            durationMs = durationMs,
            text = (result as? SttResult.Text)?.text?.trim().orEmpty(),
            engine = when (result) {
                is SttResult.Text -> result.engine
                is SttResult.NeedsTyping -> result.engine
            },
            needsTyping = result !is SttResult.Text || result.text.isBlank(),
            forcedCut = false,
        )
        pending.addLast(memo)
        drain()
        return memo
    }

    /** 보류된 메모를 번호 순으로 비운다. 실패하면 멈춤(건너뛰지 않음). */
    suspend fun drain() {
        while (pending.isNotEmpty()) {
            val head = pending.first()
            // The failed head stays at the front, so later memos wait behind it and are never
            // saved out of order.
            if (!saveWithRetry(head)) {
                onEvent(RecorderEvent.SaveDeferred(head.seq, pending.size))
                return // 멈춤 — 빠진 번호를 만들지 않는다
            }
            pending.removeFirst()
            savedSeqs.add(head.seq)
            onEvent(RecorderEvent.Saved(head))
        }
    }

    /** 주기 점검: 스냅샷 갱신 + 최대 길이 도달 시 자동 종료. */
    suspend fun tick() {
        val id = visitId ?: return
        if (state != VisitState.RECORDING) return
        val now = clock.nowMs()
        if (now - startedAtMs >= config.maxVisitMs) {
            end(EndReason.MAX_LENGTH)
            return
        }
        if (now - lastSnapshotMs >= config.snapshotEveryMs) {
            snapshot(id, VisitState.RECORDING)
        }
    }

    /** 방문 종료 → 최종 확인 단계로. 보류가 남아있으면 먼저 비운다. */
    suspend fun end(reason: EndReason = EndReason.USER) {
        val id = visitId ?: return
        drain()
        state = VisitState.FINAL_REVIEW
        snapshot(id, VisitState.FINAL_REVIEW)
        onEvent(RecorderEvent.FinalReview(id, savedSeqs.size, reason))
    }

    private suspend fun snapshot(id: String, s: VisitState) {
        // This holds every confirmed seq in ascending order, not just the last one.
        val snap = VisitSnapshot(
            visitId = id,
            startedAtMs = startedAtMs,
            takenAtMs = clock.nowMs(),
            memoSeqs = savedSeqs.toList(),
            state = s,
        )
        // 모든 시도가 실패하면 스냅샷 시각·이벤트를 건드리지 않는다.
        repeat(config.saveAttempts) { attempt ->
            try {
                store.putSnapshot(snap)
                // This is updated only on success, so a failed snapshot is tried again on the next
                // tick.
                lastSnapshotMs = clock.nowMs()
                onEvent(RecorderEvent.SnapshotTaken(snap))
                return
            } catch (_: IOException) {
                if (attempt < config.saveAttempts - 1) delay(config.retryDelayMs)
            }
        }
    }

    private suspend fun saveWithRetry(m: Memo): Boolean {
        repeat(config.saveAttempts) { attempt ->
            try {
                store.put(m)
                return true
            } catch (_: IOException) {
                // The wait grows with each attempt, with none after the last. With retryDelayMs
                // 200 and 3 attempts, it waits 200 then 400 ms.
                if (attempt < config.saveAttempts - 1) delay(config.retryDelayMs * (attempt + 1))
            }
        }
        return false
    }

    val pendingCount: Int get() = pending.size
}
