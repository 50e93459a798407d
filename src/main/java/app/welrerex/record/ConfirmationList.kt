/*
 * Wraps confirmation snapshots in one serializable object under an items field.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * Encodes and decodes the list in its given order.
 */
@Serializable
data class ConfirmationList(
    val items: List<Confirmation>
)
