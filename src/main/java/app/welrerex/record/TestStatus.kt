/*
 * Serializable test status; all fields but phase have defaults, so payloads may omit them.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class TestStatus(
    val phase: String,
    val ends_at: String? = null,
    val min_version_code: Int = 1,
    val feedback_button: Boolean = true,
    val feedback_survey: Boolean = true,
)
