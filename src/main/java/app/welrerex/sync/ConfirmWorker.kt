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
import java.util.concurrent.TimeUnit

/**
 * 발송 확정 워커. 네트워크가 연결되면 대기 중인 발송을 보낸다.
 *
 * - 재시도할 건이 남았거나 outbox 에 대기분이 있으면: retry (지수 백오프).
 * - 그 외: success.
 * - recordFlow 가 없거나 carryStuck 이면: 보내지 않고 success.
 */
class ConfirmWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val graph = (applicationContext as WelrerexApp).graph
        val flow = graph.recordFlow ?: return Result.success()
        // A stuck carry returns success, not retry, so no backoff runs and nothing is sent.
        if (graph.carryStuck) return Result.success()
        val (_, retryable) = flow.sendPending()
        // Retry while anything is retryable or still waits in the outbox, so backoff keeps
        // draining it.
        return if (retryable > 0 || flow.outbox.waiting() > 0) Result.retry() else Result.success()
    }

    companion object {
        const val NAME = "confirm-send"
        fun enqueue(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(ConfirmWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any queued or running confirm job, so only this request stays
            // scheduled.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.REPLACE, req)
        }
    }
}
