/*
 * Runs when the delayed unique work fires, posting the review notification only if a visit id is
 * still stored.
 */
package app.welrerex.notice

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.welrerex.R

/** 예약 시각에 기록해 둔 진료가 남아 있으면 복기 알림을 띄운다. */
class ReviewReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        if (Notices.pending(applicationContext) != null) {
            Notices.post(applicationContext, 11, applicationContext.getString(R.string.notice_review_journal))
        }
        // Success is reported even when post returned false, so WorkManager does not retry the
        // reminder.
        return Result.success()
    }
}
