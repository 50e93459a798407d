/*
 * Runs one device speech capture while the listening flag is raised. Text results go through io to
 * SaveVoiceMemoBlock. Any other result is logged as a missed memo and may set the permission error
 * message.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog
import app.welrerex.record.VisitMemo
import app.welrerex.stt.DeviceStt
import app.welrerex.stt.Fallback
import app.welrerex.stt.SttChooser
import app.welrerex.stt.SttResult

/** 音声メモ：一度だけ聞き取り、文字が取れたら io で保存処理に回す。取れなければ記録し、入力へ切り替える時は案内を出す。 */
suspend fun voiceListen(
    stt: DeviceStt,
    io: suspend (suspend () -> Unit) -> Unit,
    log: UsageLog,
    activity: RecordActivity,
    listening: MutableState<Boolean>,
    graph: Graph,
    step: Step.Visit,
    practiceNote: (String) -> Unit,
    memos: MutableState<List<VisitMemo>>,
    error: MutableState<String?>,
) {
    listening.value = true
    val r = stt.listenOnce()
    // The flag is cleared before branching, so it drops for text and non-text results alike.
    listening.value = false
    if (r is SttResult.Text) {
        io {
            SaveVoiceMemoBlock(graph, step, r, log, practiceNote, memos)()
        }
    } else {
        // 取れなかった：記録し、入力へ切り替える時は権限の案内を表示
        log.log("voice", "memo_missed", "voice", "mic")
        // Only the TYPE fallback sets the permission message; other fallbacks are just logged.
        if (SttChooser.next(r) == Fallback.TYPE) {
            error.value = activity.getString(R.string.stt_permission)
        }
    }
}
