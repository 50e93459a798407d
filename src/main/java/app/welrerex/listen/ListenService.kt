/*
 * Runs always-on microphone capture as a foreground service tied to the Listener singleton.
 * onStartCommand initialises and starts the Listener, goes foreground, and opens a MicOwner whose
 * frames go to Listener.onFrame. It then gives the Listener an echo hook and a release/reopen hook
 * pair, and both act on the shared mic field. onDestroy undoes this in reverse order. The
 * companion helpers start the service or send it ACTION_STOP.
 */
package app.welrerex.listen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import app.welrerex.R
import app.welrerex.RecordActivity
import app.welrerex.record.ListenGate
import app.welrerex.recorder.android.MicKind
import app.welrerex.recorder.android.MicOwner
import app.welrerex.recorder.core.MicLease

// Always-on capture as a foreground service: started with the toggle, stopped
// with it. Owns the mic (via MicOwner), drives the Listener, and shows an ongoing
// notification with a stop action. Listener.onFrame is the frame sink.
class ListenService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    // The frame source, open only while the service runs.
    @Volatile private var mic: MicOwner? = null

    // Guards reopening the mic after the Listener released it.
    private val lease = MicLease()

    /**
     * Set on the first start so that later start intents neither re-initialise the Listener nor
     * open a second mic; it is not reset while this instance lives.
     */
    @Volatile private var started = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is checked before started, so it ends the service through onDestroy
        // whether or not capture began.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (started) return START_NOT_STICKY
        started = true
        Listener.init(this)
        // The microphone service type lets the service keep recording while in the background, and
        // going foreground happens before the mic opens.
        startForeground(NOTI_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        Listener.start()
        // The mic opens only after Listener.start, so the first frames reach a started Listener.
        mic = newMic().also { it.start() }
        // The hook reads the mic field at call time, so it does nothing while the mic is released
        // and follows a reopened mic.
        Listener.setMicEcho { mic?.echoCancel(it) }
        // First: release the mic; second: reopen it if it is not open.
        Listener.setMicHooks(
            Pair<() -> Unit, () -> Unit>(
                { mic?.stop(); mic = null },
                { lease.reopen { if (mic == null) mic = newMic().also { it.start() } } },
            ),
        )
        return START_NOT_STICKY
    }

    // A fresh mic per open: a mic error is reported to the Listener and ends the service.
    private fun newMic(): MicOwner = MicOwner(
        onFrame = Listener::onFrame,
        onError = { m -> Listener.micFailed(ListenGate.micFail(m)); stopSelf() },
        btConnected = { MicKind.btConnected(this) },
    )

    override fun onDestroy() {
        // Close the lease first so nothing reopens the mic, drop the hooks, then
        // stop the mic and finally the Listener.
        lease.close()
        // The hooks are cleared before the mic stops, so the Listener cannot release or reopen it
        // during teardown.
        Listener.setMicHooks(null)
        Listener.setMicEcho(null)
        mic?.stop()
        mic = null
        // The Listener stops last, once no more frames can arrive.
        Listener.stop()
        super.onDestroy()
    }

    // Swiping the app away ends the service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    // Tapping the notification opens the recorder screen.
    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.listen_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Request codes 0 and 1 keep the open and stop intents apart, and FLAG_IMMUTABLE is
        // required for pending intents on recent Android versions.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, RecordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ListenService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.listen_noti_title))
            .setContentText(getString(R.string.listen_noti_text, Listener.settings.name))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.listen_stop), stop).build())
            .build()
    }

    companion object {
        private const val CHANNEL = "listen"
        private const val NOTI_ID = 7
        const val ACTION_STOP = "app.welrerex.listen.STOP"

        fun start(c: Context) = c.startForegroundService(Intent(c, ListenService::class.java))
        fun stop(c: Context) = c.startService(Intent(c, ListenService::class.java).setAction(ACTION_STOP))
    }
}
