/*
 * Saves the rounds log text as-is under key "r". load returns null when absent, and save uses
 * apply.
 */
package app.welrerex

import android.content.SharedPreferences

import app.welrerex.record.LogStore

/** 돌기 기록 — 암호화 없이. */
class GraphRoundsLogStore(private val p: SharedPreferences) : LogStore {
    override fun load(): String? = p.getString("r", null)
    override fun save(text: String) { p.edit().putString("r", text).apply() }
}
