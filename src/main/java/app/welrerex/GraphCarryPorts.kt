/*
 * Connects the carryover flow to Graph's stores. It clears the record store, the feedback outbox
 * and the usage log, and it can later put a kept bundle back into them. The previous owner's name
 * is stored in caregiver prefs, encrypted.
 */
package app.welrerex

import app.welrerex.record.CarryPorts
import app.welrerex.record.Carryover
import app.welrerex.record.KeptBundle
import app.welrerex.record.Outbox
import app.welrerex.record.Unsent

/**
 * 이월 흐름이 Graph의 저장소에 닿는 포트 — 큐 비우기와 다시 넣기.
 */
class GraphCarryPorts(private val g: Graph) : CarryPorts {

    override fun unsent(): Unsent = g.unsentNow()

    override fun clearQueues() {
        for (e in g.recordStore.all()) g.recordStore.remove(e.recordId)
        g.feedbackOutbox.clear()
        g.usageLog.clear()
    }

    override fun clearFeedback() {
        g.feedbackOutbox.clear()
    }

    override fun clearUsage() {
        g.usageLog.clear()
    }

    override fun putBack(b: KeptBundle) {
        for (c in b.confirms) {
            // 한 건이 실패해도 나머지는 계속 넣는다.
            runCatching {
                // Each confirm goes through a new Outbox that uses the current time. If enqueue
                // throws, the "entry_ended" note for that confirm is skipped too.
                Outbox(g.recordStore, System::currentTimeMillis).enqueue(c.recordId, c.visitId, c.body)
                g.lateWhys.note(c.recordId, "entry_ended")
            }
        }
        for (f in b.feedback) g.feedbackOutbox.put(f, b.feedbackAt[f.id])
        // The reason is set only when none exists, so an earlier feedback reason is kept.
        if (b.feedback.isNotEmpty() && g.feedbackWhy == null) g.feedbackWhy = "entry_ended"
        val old = g.usageLog.restore(b.events)
        // The "carry_old" note is written only when restore reports a positive count.
        if (old > 0) g.carryNote("carry_old", Carryover.countValue(old))
    }

    // 이전 소유자 — 암호화해 저장. 복호화에 실패하면 "?".
    override var prevOwner: String? get() {
        val enc = g.caregiverPrefs.getString("prev_owner", null) ?: return null
        return runCatching { g.caregiverCipher.decrypt(enc) }.getOrNull() ?: "?"
    }
    set(v) {
        val e = g.caregiverPrefs.edit()
        if (v == null) e.remove("prev_owner") else e.putString("prev_owner", g.caregiverCipher.encrypt(v))
        e.commit() // 동기 저장
    }
}
