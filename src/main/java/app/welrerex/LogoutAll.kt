/*
 * Logs out of all sessions through the graph; session, page and error are reset only when that
 * call succeeds.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.session.Session

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.logoutAll(
    graph: Graph,
    session: MutableState<Session?>,
    page: MutableState<Page>,
    errorState: MutableState<String?>,
    activity: MainActivity,
) {
    val result = runCatching { graph.logoutAll() }
    result.onSuccess {
        session.value = null
        page.value = Page.List
        errorState.value = null
    }
    // The session stays set, and a null exception message becomes an empty string.
    result.onFailure { e ->
        errorState.value = activity.getString(R.string.err_logout_all, e.message ?: "")
    }
}
