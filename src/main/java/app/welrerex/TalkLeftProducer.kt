package app.welrerex

import android.os.SystemClock
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import app.welrerex.listen.ListenUi
import app.welrerex.record.TalkRule
import kotlinx.coroutines.delay

/**
 * While talking, publishes the remaining talk-quiet time every 500 ms;
 * stops once talking ends.
 */
internal suspend fun ProduceStateScope<Int>.talkLeftLoop(listenUi: State<ListenUi>) {
    // Checked each pass. When talking ends, the last published value stays as it is.
    while (listenUi.value.talking) {
        value = TalkRule.quietLeft(SystemClock.elapsedRealtime(), listenUi.value.talkQuietAt)
        // The shown time can lag by up to 500 ms.
        delay(500)
    }
}
