/*
 * Removes a memo from local storage, schedules a background sync to carry the deletion, then
 * returns to the list page.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.data.MemoEntity
import app.welrerex.sync.MemoRepository
import app.welrerex.sync.SyncWorker

/** Lokálně smaž a enqueuj synchronizaci. */
internal suspend fun deleteMemo(
    repository: MemoRepository,
    memo: MemoEntity,
    activity: MainActivity,
    pageState: MutableState<Page>,
) {
    repository.deleteLocal(memo.id)
    SyncWorker.enqueue(activity)
    pageState.value = Page.List
}
