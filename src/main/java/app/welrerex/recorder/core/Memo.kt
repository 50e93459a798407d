/*
 * One serializable memo of a visit, which FileMemoStore stores by visitId and seq.
 */
package app.welrerex.recorder.core

import kotlinx.serialization.Serializable

@Serializable
data class Memo(
    val visitId: String,
    val seq: Int,
    val spokenAtMs: Long,
    val durationMs: Long,
    val text: String,
    val engine: String,
    val needsTyping: Boolean,
    val forcedCut: Boolean
)
