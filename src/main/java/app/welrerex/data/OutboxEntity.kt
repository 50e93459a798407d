/*
 * Room row for one outbox entry, keyed by recordId, with its attempt count, next attempt time in
 * ms and state.
 */
package app.welrerex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxEntity(@PrimaryKey val recordId: String, val visitId: String, val bodyEnc: String,
                        val attempts: Int, val nextAtMs: Long, val state: String, val createdAtMs: Long)
