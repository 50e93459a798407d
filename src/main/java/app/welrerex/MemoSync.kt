/*
 * Pushes pending memos before pulling all memos; if either step throws, SyncWorker is enqueued
 * instead.
 */
package app.welrerex

import app.welrerex.sync.MemoRepository
import app.welrerex.sync.SyncWorker

internal suspend fun syncMemos(repo: MemoRepository, activity: MainActivity) {
    runCatching {
        repo.pushPending()
        repo.pullAll()
    }.onFailure {
        SyncWorker.enqueue(activity)
    }
}
