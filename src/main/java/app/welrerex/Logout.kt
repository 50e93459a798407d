/*
 * Logs out through the graph, then clears the held session and shows the list page.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.session.Session

internal suspend fun logout(
    graph: Graph,
    session: MutableState<Session?>,
    page: MutableState<Page>,
) {
    graph.logout()
    session.value = null
    page.value = Page.List
}
