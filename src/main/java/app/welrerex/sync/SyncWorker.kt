/*
 * Pushes dirty memos in the background through the repository held in the app graph and turns the
 * outcome into a WorkManager result. Scheduling goes through enqueue, which builds a
 * network-constrained request with 15-second exponential backoff under the unique name NAME.
 */
package app.welrerex.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.welrerex.WelrerexApp
import app.welrerex.net.ApiException
import app.welrerex.net.isRetryable
import java.util.concurrent.TimeUnit

/**
 * 백그라운드 동기화. 네트워크 제약 + 지수 백오프.
 * 401 은 재시도해도 통과하지 않으므로 바로 실패로 끝낸다. 재시도 가능한 오류는
 * 시도 10회 미만일 때 retry, 그 외 오류는 errors 에 기록하고 실패로 끝낸다.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // With no repository in the graph, nothing is pushed and the run counts as done.
        val repo = (applicationContext as WelrerexApp).graph.repository ?: return Result.success()
        return try {
            repo.pushPending()
            Result.success()
        } catch (e: Throwable) {
            // runAttemptCount starts at 0, so runs 0 through 9 may retry, and a retryable error at
            // count 10 is recorded and fails.
            if (e is ApiException && e.status == 401) Result.failure()
            else if (e.isRetryable() && runAttemptCount < 10) Result.retry()
            else { (applicationContext as WelrerexApp).graph.errors.record(e); Result.failure() }
        }
    }

    companion object {
        const val NAME = "memo-sync"

        fun request(): OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()

        fun enqueue(ctx: Context) {
            // APPEND_OR_REPLACE chains this request after pending memo-sync work, or starts a new
            // chain if the earlier one failed or was cancelled.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request(),
            )
        }
    }
}
