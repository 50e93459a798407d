/*
 * Saves the journal draft text under key "j", encrypted with the caregiver cipher. load returns
 * null when the key is absent, and save writes in the background with apply.
 */
package app.welrerex

import android.content.SharedPreferences

import app.welrerex.record.LogStore

/**
 * 일지 초안 자동 저장 — 암호화한다. 복호화에 실패하면 null.
 */
class GraphJournalAutosaveLogStore(private val p: SharedPreferences, private val g: Graph) : LogStore {
    override fun load(): String? {
        val enc = p.getString("j", null) ?: return null
        return runCatching { g.caregiverCipher.decrypt(enc) }.getOrNull()
    }
    override fun save(text: String) {
        p.edit().putString("j", g.caregiverCipher.encrypt(text)).apply()
    }
}
