/*
 * Turns Android connectivity callbacks into a Flow of whether the default network is validated. It
 * emits the current state as soon as collection starts, then one value per callback, and drops
 * repeats of the same value.
 */
package app.welrerex.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class AndroidNetworkMonitor(private val context: Context) : NetworkMonitor {
    override fun online(): Flow<Boolean> = callbackFlow {
        // The active network counts as online only once it has been validated.
        fun now(cm: ConnectivityManager): Boolean {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Sends the current state at once, so collectors don't wait for the first callback.
        trySend(now(cm))

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(now(cm))
            }

            override fun onLost(network: Network) {
                trySend(false)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Uses the capabilities passed in rather than querying the active network again.
                trySend(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            }
        }

        cm.registerDefaultNetworkCallback(cb)
        // Keeps the flow open until collection is cancelled, then unregisters the callback.
        awaitClose { cm.unregisterNetworkCallback(cb) }
    }.distinctUntilChanged()
}
