/*
 * Wraps a batch of memo items sent together in one sync request.
 */
package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * Items has no default, so it is always encoded, even when empty.
 */
@Serializable data class SyncRequest(
    val items: List<SyncItemDto>,
)
