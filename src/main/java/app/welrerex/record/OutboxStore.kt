/*
 * Storage through which Outbox lists, writes and removes queued entries.
 */
package app.welrerex.record

interface OutboxStore {
    fun all(): List<OutboxEntry>
    fun put(entry: OutboxEntry)
    fun remove(recordId: String)
}
