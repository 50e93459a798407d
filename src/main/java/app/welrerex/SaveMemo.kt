/*
 * Saves the memo text, pin flag, tags and local photo list to the repository, and only on success
 * enqueues a sync and returns to the list.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.sync.MemoRepository
import app.welrerex.sync.SyncWorker

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveMemo(
    repository: MemoRepository,
    page: Page,
    text: String,
    pinned: Boolean,
    tags: List<String>,
    photo: MutableState<List<String>?>,
    activity: MainActivity,
    pageState: MutableState<Page>,
    errorState: MutableState<String?>,
) {
    val result = runCatching {
        // A page other than Page.Edit throws here and is recorded as a failure.
        val editing = page as Page.Edit
        repository.saveLocalPhotos(
            id = editing.memo?.id,
            body = text,
            localPhotos = photo.value,
            pinned = pinned,
            tags = tags,
        )
    }
    result.onSuccess {
        SyncWorker.enqueue(activity)
        pageState.value = Page.List
    }
    // The error text is the exception message, which may be null.
    result.onFailure { errorState.value = it.message }
}
