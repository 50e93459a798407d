/*
 * Declares a Flow of Boolean online states for implementations to emit.
 */
package app.welrerex.net

import kotlinx.coroutines.flow.Flow

interface NetworkMonitor {
    fun online(): Flow<Boolean>
}
