package app.welrerex.recorder.android

import org.json.JSONObject

/**
 * Malformed JSON or a missing "text" field yields "".
 */
fun textOf(json: String): String =
    try { JSONObject(json).optString("text") } catch (_: Throwable) { "" }
