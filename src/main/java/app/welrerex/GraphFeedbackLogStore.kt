/*
 * Saves the feedback queue text under key "q", encrypted with the caregiver cipher. load returns
 * null when the key is absent, and save writes in the background with apply.
 */
package app.welrerex

import android.content.SharedPreferences

import app.welrerex.record.LogStore

/**
 * 되먹임 큐의 저장 — 암호화한다. 복호화에 실패하면 null.
 */
class GraphFeedbackLogStore(private val p: SharedPreferences, private val g: Graph) : LogStore {
    override fun load(): String? {
        val enc = p.getString("q", null) ?: return null
        return runCatching { g.caregiverCipher.decrypt(enc) }.getOrNull()
    }
    override fun save(text: String) {
        p.edit().putString("q", g.caregiverCipher.encrypt(text)).apply()
    }
}
