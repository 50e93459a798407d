/*
 * Serializable holder for kept bundles; a missing list decodes as empty.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

@Serializable
data class CarryFile(
    val bundles: List<KeptBundle> = emptyList(),
)
