/*
 * Saves the usage queue text as-is under key "q". load returns null when absent, and save uses
 * apply.
 */
package app.welrerex

import android.content.SharedPreferences

import app.welrerex.record.LogStore

/** 사용 기록 큐 — 암호화 없이. */
class GraphUsageLogStore(private val p: SharedPreferences) : LogStore {
    override fun load(): String? = p.getString("q", null)
    override fun save(text: String) { p.edit().putString("q", text).apply() }
}
