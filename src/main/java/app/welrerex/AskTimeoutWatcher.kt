/*
 * Sleeps until SendFlow's deadline for a snapshot of the ask state, then publishes the expired
 * state once.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.AskState
import app.welrerex.record.SendFlow
import app.welrerex.record.UsageLog
import kotlinx.coroutines.delay

// 묻는 상태가 만료될 때까지 기다렸다가, 만료되면 타임아웃을 기록하고 만료된 상태로 바꾼다.
internal class AskTimeoutWatcher(
    private val clock: () -> Long,
    private val log: UsageLog,
    private val askState: MutableState<AskState>,
) {
    suspend operator fun invoke() {
        var cur = askState.value
        while (true) {
            // Null means no deadline: stop without logging.
            val due = SendFlow.waitMs(cur, clock()) ?: break
            delay(due + 50)
            val expired = SendFlow.expire(cur, clock())
            // An unchanged result means not yet due; loop and recompute the wait from the same
            // snapshot.
            if (expired == cur) continue
            log.log("voice", "ask_timeout", "sys", cur.ask.name.lowercase())
            askState.value = expired
            break
        }
    }
}
