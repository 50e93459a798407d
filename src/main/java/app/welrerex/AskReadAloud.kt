/*
 * Speaks the prompt for one ask, marking the shared ask state as reading and then read-done.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.listen.Listener
import app.welrerex.record.Ask
import app.welrerex.record.AskState
import app.welrerex.record.SendFlow

// 안내를 소리 내어 읽고, 읽기가 끝나면 아직 같은 물음일 때만 상태를 넘긴다.
internal class AskReadAloud(
    private val asked: Ask,
    private val clock: () -> Long,
    private val activity: RecordActivity,
    private val askState: MutableState<AskState>,
) {
    suspend operator fun invoke() {
        if (asked == Ask.NONE) return

        // startRead is applied only when the state already holds this ask; the prompt is spoken
        // either way.
        if (askState.value.ask == asked) {
            askState.value = SendFlow.startRead(askState.value, clock())
        }
        // Any ask other than CONFIRM, and not NONE, gets the send prompt.
        val prompt = activity.getString(
            if (asked == Ask.CONFIRM) R.string.ask_confirm else R.string.ask_send,
        )
        Listener.read(prompt, if (asked == Ask.CONFIRM) "ask_confirm" else "ask_send") { spoke ->
            if (askState.value.ask == asked) {
                askState.value = SendFlow.readDone(askState.value, clock(), spoke)
            }
        }
    }
}
