/*
 * Keeps one pending visit id in private preferences and, alongside it, a single delayed unique
 * WorkManager job; the worker later reads that id through pending and posts a review notification
 * only if it is still stored. markPending and clearPending always change the stored id and the
 * unique work together. post is the shared notification path: it checks permission, ensures the
 * channel exists, and opens RecordActivity on tap.
 */
package app.welrerex.notice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.welrerex.R
import app.welrerex.RecordActivity
import java.util.concurrent.TimeUnit

/**
 * 알림 게시와 복기 유도 예약.
 *
 * [markPending]으로 진료 id를 기록해 두면 [DELAY_HOURS]시간 뒤 [ReviewReminderWorker]가
 * 복기 알림을 띄운다. 그 전에 [clearPending]을 부르면 유도는 울리지 않는다.
 */
object Notices {

    private const val CHANNEL = "notice"
    private const val PREFS = "notice"
    private const val KEY = "pending_visit"
    /**
     * Unique work name shared by markPending and clearPending, so at most one reminder job exists
     * at a time.
     */
    const val WORK = "review_reminder"
    const val DELAY_HOURS = 2L

    /** 진료 id를 기록해 두고 [DELAY_HOURS]시간 뒤 복기 유도를 예약한다(이전 예약은 대체). */
    fun markPending(ctx: Context, visitId: String) {
        // apply updates the in-memory value at once and writes to disk in the background, so
        // pending in this process sees the new id immediately.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, visitId).apply()
        val work = OneTimeWorkRequest.Builder(ReviewReminderWorker::class.java)
            .setInitialDelay(DELAY_HOURS, TimeUnit.HOURS)
            .build()
        // REPLACE restarts the timer: marking at 10:00 and again at 11:00 leaves one reminder, due
        // at 13:00.
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, work)
    }

    /** 기록해 둔 진료 id와 예약된 유도를 지운다. */
    fun clearPending(ctx: Context) {
        // If only the work were cancelled, a stale id would remain and satisfy the worker's check
        // on a later run.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }

    /**
     * Returns null when nothing was marked or after clearPending; the worker uses this as its only
     * gate.
     */
    fun pending(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    /** 알림을 띄운다. 알림 권한이 없으면 false. */
    fun post(ctx: Context, id: Int, text: String): Boolean {
        // Below API 33 there is no runtime notification permission, so posting goes ahead without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false

        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Recreating a channel that already exists with this id does not reset it, so this runs on
        // every post.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                ctx.getString(R.string.notice_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )

        // Request code 0 with the same intent means every notification shares one PendingIntent.
        val open = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, RecordActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )

        // Posting again with an id already shown replaces that notification instead of adding
        // another.
        nm.notify(
            id,
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
        return true
    }
}
