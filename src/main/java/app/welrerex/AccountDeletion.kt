/*
 * Deletes the account and reports the result through the shared Compose state.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.session.Session

internal suspend fun deleteAccountAndReport(
    graph: Graph,
    activity: MainActivity,
    session: MutableState<Session?>,
    page: MutableState<Page>,
    error: MutableState<String?>,
) {
    runCatching { graph.deleteAccount() }
        .onSuccess { d ->
            session.value = null
            page.value = Page.List
            error.value = activity.getString(R.string.deleted_ok, d.memos, d.files)
        }
        .onFailure { e ->
            error.value = activity.getString(R.string.err_delete, e.message ?: "")
        }
}
