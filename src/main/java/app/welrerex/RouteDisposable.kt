package app.welrerex

import androidx.compose.runtime.DisposableEffectResult
import app.welrerex.draft.VoiceRoute
import app.welrerex.listen.Listener

/**
 * Clears the voice route from the listener when the effect is disposed.
 */
class RouteDisposable(private val route: VoiceRoute) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = Listener.route.clear(route)
}
