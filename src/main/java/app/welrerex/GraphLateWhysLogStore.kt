/*
 * Saves the late-reason log text as-is under key "w". load returns null when absent, and save uses
 * apply.
 */
package app.welrerex

import android.content.SharedPreferences

import app.welrerex.record.LogStore

/** 늦은 이유 기록 — 암호화 없이. */
class GraphLateWhysLogStore(private val p: SharedPreferences) : LogStore {
    override fun load(): String? = p.getString("w", null)
    override fun save(text: String) { p.edit().putString("w", text).apply() }
}
