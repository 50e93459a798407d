/*
 * Obtains the named provider's token and passes it to appLogin inside finishLogin; getValue throws
 * for unknown providers.
 */
package app.welrerex

import app.welrerex.net.SessionDto

internal suspend fun launchProviderLogin(
    graph: Graph,
    provider: String,
    activity: MainActivity,
    finishLogin: suspend (suspend () -> SessionDto?) -> Unit,
) {
    finishLogin {
        graph.api.appLogin(provider, graph.providers.getValue(provider).obtainToken(activity))
    }
}
