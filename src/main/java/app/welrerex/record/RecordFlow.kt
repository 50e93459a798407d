/*
 * Runs the care-visit record flow: consent calls, visit start, memo capture, drafting,
 * confirmation and queued sending. Memos are kept per visit id, and both draft and confirm read
 * them, so memos must be added before confirm to be included. On a passing rule check, confirm
 * stamps the confirmation time and puts the body in the outbox. sendPending later drains the
 * outbox through the api, notes the reasons for failed responses by record id, and reports late
 * deliveries through onLate. lateMs reads the stamped time back out of the stored body text.
 */
package app.welrerex.record

import app.welrerex.draft.Draft
import app.welrerex.draft.DraftMemo
import app.welrerex.draft.RuleDrafter
import java.time.Instant
import java.util.UUID

/**
 * 記録フローの中核。訪問とメモを管理し、確定時に [ConfirmRules.build] を通して
 * 確定payloadを作り、outbox に積んで送信する。
 */
class RecordFlow(
    private val api: RecordApi,
    private val drafter: RuleDrafter,
    private val rules: ConfirmRules,
    private val memos: MemoStore,
    // 端末側のキュー。確定payloadは即時送信ではなくここに積まれ、送れるまで残る
    val outbox: Outbox,
    // 同意の版。同意・撤回の送信時に付ける
    private val consentVersion: String,
    // 記録時刻のクロック。既定はサーバー時刻
    private val clock: () -> Instant = { ServerClock.now() },
    // 訪問・メモ・記録IDの採番器。既定はUUID
    private val newId: () -> String = { UUID.randomUUID().toString() },
    // ログイン中ロール。確定時のルール検査に渡す
    val role: String = "care_worker",
    // 遅れて届いた送信の通知（recordId・理由・遅れms）
    private val onLate: (recordId: String, kind: String, lateMs: Long) -> Unit = { _, _, _ -> },
    // 送信してよいかのゲート。既定は常に送る
    private val canSend: () -> Boolean = { true },
    // 届けられなかった理由の覚書
    private val whys: LateWhy = LateWhy(MemoryLogStore()),
) {
    // Upload consent is revoked before first consent; the response to the upload call is
    // discarded.
    fun withdraw(): ConsentStatus {
        // upload と first の両方の同意を撤回し、最後の応答を返す
        api.consent(kind = "upload", version = consentVersion, granted = false)
        return api.consent(kind = "first", version = consentVersion, granted = false)
    }

    // Starts from the current status, so an empty list returns it unchanged; otherwise the grants
    // run in list order and the last response wins.
    fun agree(kinds: List<String>): ConsentStatus {
        var last = api.consentStatus()
        for (k in kinds) last = api.consent(k, consentVersion, true)
        return last
    }

    /** 未同意の種別 */
    fun needsConsent(): List<String> = api.consentStatus().needs

    /** 現在の同意状況 */
    fun consentStatus(): ConsentStatus = api.consentStatus()

    /** 未完了のレビュー。まだ記録に結びついていないものだけを返す */
    fun openReviews(): List<ReviewItem> = api.reviews().filter { it.done_record_id == null }

    /** 訪問に選べる対象者 */
    fun elders(): List<ElderItem> = api.elders()

    // The visit id is made locally and returned to the caller, which passes it back as the key for
    // memos, drafts and confirm.
    fun startVisit(elderId: String): String {
        val id = newId()
        val started = clock().toString()
        // 訪問開始をサーバへ送る
        api.startVisit(VisitReq(id, elderId, started))
        return id
    }

    /** メモを追加する。音声のメモ本文だけ語彙で補正する */
    fun addMemo(visitId: String, text: String, source: String, startedAt: Instant = clock(), hint: String? = null): VisitMemo {
        // Both sources are trimmed, but only voice text then goes through the vocabulary
        // correction.
        val clean = if (source == "voice") CareWords.fix(text.trim()) else text.trim()
        val memo = VisitMemo(newId(), clean, startedAt.toString(), source, hint)
        memos.add(visitId, memo)
        return memo
    }

    // The draft is rebuilt from every stored memo on each call, so confirm always drafts from the
    // memos present at that moment.
    fun draft(visitId: String): Draft =
        drafter.draft(memos.list(visitId).map { DraftMemo(it.id, it.text) })

    /** 確定。ルールを通過すれば確定時刻を付けたpayloadを outbox に積んで返す（まだ送信しない）。
     *  通過できなければビルダーの結果をそのまま返す */
    fun confirm(
        visitId: String,
        edits: Map<String, String>,
        flag: ChangeFlag?,
        values: Map<String, Map<String, Double>> = emptyMap(),
        statusNote: String = "",
    ): ConfirmCheck {
        // The id is made before the rule check, so the payload and the outbox entry share it; a
        // failed check still uses up an id.
        val recordId = newId()
        val result = rules.build(
            recordId, draft(visitId), edits, flag,
            memos.list(visitId), role, drafter.keys(),
            values, drafter.fields(),
            statusNote,
        )
        // 確定時刻を確定時に焼きつける
        if (result is ConfirmCheck.Ok) {
            // The clock is read only after the rules pass, so this is the confirmation time, which
            // lateMs later parses from the body.
            val confirmedAt = clock().toString()
            val stamped = result.req.copy(client_confirmed_at = confirmedAt)
            outbox.enqueue(recordId, visitId,
                ConfirmRules.body(stamped))
            return ConfirmCheck.Ok(stamped)
        }
        return result
    }

    /** 保留中のものを送信対象へ戻す */
    fun releaseHeld(): Int = outbox.release(Outbox.RELEASE_AFTER_ENTRY)

    /** 未送信のものを送り出す。送信ゲートが閉じていれば何も送らない */
    fun sendPending(): Triple<Int, Int, Int> {
        // When the gate is closed, the outbox is not touched and all three counts are zero.
        if (!canSend()) return Triple(0, 0, 0)
        return outbox.drain { entry ->
            val result = api.sendConfirm(
                entry.visitId, entry.recordId, entry.body,
                onStatus = { status ->
                    // 失敗した応答は理由を覚書する
                    if (status !in 200..299) whys.note(entry.recordId, UsageLog.whyOf(status))
                },
            )
            // The late check runs only after a successful send; a reason noted during an earlier
            // failed attempt can still surface here.
            if (result == SendResult.Sent) {
                // 理由の覚書があるか、30秒を超えて遅れたときだけ通知する
                runCatching {
                    val lateMs = lateMs(entry.body, clock())
                    val why = whys.take(entry.recordId)
                    // For example, with no noted reason and a delay above LATE_MS, the report uses
                    // WHY_APP_OFF as the reason.
                    if (why != null || lateMs > UsageLog.LATE_MS) {
                        onLate(entry.recordId, why ?: UsageLog.WHY_APP_OFF, lateMs)
                    }
                }
            }
            result
        }
    }

    companion object {
        /** 確定payloadの client_confirmed_at から now までの遅れ（ms）。読めなければ0、負なら0 */
        fun lateMs(body: String, now: Instant): Long {
            // A missing field or an unparsable time gives 0; a confirmation time later than now is
            // clamped from a negative delay to 0.
            val confirmed = CONFIRMED_AT.find(body)?.groupValues?.get(1) ?: return 0
            return runCatching { now.toEpochMilli() - Instant.parse(confirmed).toEpochMilli() }
                .getOrNull()?.coerceAtLeast(0L) ?: 0
        }

        /**
         * Captures the quoted value of the first client_confirmed_at key, allowing whitespace
         * around the colon.
         */
        private val CONFIRMED_AT = Regex("\"client_confirmed_at\"\\s*:\\s*\"([^\"]+)\"")
    }
}
