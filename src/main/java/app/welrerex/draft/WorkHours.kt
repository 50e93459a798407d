/*
 * Holds a serializable pair of integer bounds, from and to.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * Unlike WorkSpan.of, construction checks neither range nor step, so any integers are accepted.
 */
@Serializable
data class WorkHours(val from: Int, val to: Int)
