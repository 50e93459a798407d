/*
 * Wraps the per-kind deleted counts under one "deleted" key for serialization.
 */
package app.welrerex.record

import kotlinx.serialization.Serializable

/**
 * The deleted field has no default, so decoding fails without it.
 */
@Serializable
data class DeletedRecordsDto(val deleted: DeletedRecords)
