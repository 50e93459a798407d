/*
 * Consumes login return URLs and completes each one through finishLogin, but only while signed
 * out.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.net.SessionDto

internal suspend fun collectLoginReturns(
    activity: MainActivity,
    graph: Graph,
    finishLogin: suspend (suspend () -> SessionDto?) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    for (url in activity.loginReturns) {
        // Login return URLs are only handled while no session exists
        if (graph.session == null) {
            busy.value = true
            error.value = null
            // finishLogin receives the completion as a lambda, so finishLogin decides when the web
            // login runs.
            finishLogin { graph.webLogin.complete(graph.api, url) }
        }
    }
}
