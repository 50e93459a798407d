/*
 * Serializable share result; fields with defaults may be absent when decoded, while the others are
 * required.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable data class ShareRes(
    val url: String,
    val text: String,
    val expires_at: String,
    val once: Boolean = false,
    val audience: String = "",
)
