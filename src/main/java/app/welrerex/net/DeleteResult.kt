/*
 * Serializable wrapper that nests the DeletedDto memo, file and session counts under a deleted
 * field.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteResult(val deleted: DeletedDto)
