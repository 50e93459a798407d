/*
 * Runs inside the given io runner: it fetches share text and a link for the confirmed visit, logs
 * a sent entry for each value the guardian rules return, records share usage, then opens the
 * system chooser.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.draft.Guardian
import app.welrerex.draft.GuardianRules
import app.welrerex.record.UsageLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Intent

/**
 * 공유: 공유 링크를 만들고 기록을 남긴 뒤 시스템 공유 시트를 연다.
 */
internal suspend fun shareWithIo(
    io: suspend (suspend () -> Unit) -> Unit,
    graph: Graph,
    step: Step,
    who: String,
    log: UsageLog,
    sendTo: List<Guardian>,
    lastRecordIdState: MutableState<String>,
    activity: RecordActivity,
) {
    io {
        val r = try {
            // The cast fails unless step is Step.Confirm, and that failure, like a failed request,
            // is logged as share_fail below.
            graph.recordApi.share((step as Step.Confirm).visitId, who)
        } catch (e: Exception) {
            log.log("error", "share_fail", "sys")
            // Rethrowing skips the logging and the share sheet.
            throw e
        }
        GuardianRules.shareLog(true, sendTo).forEach { v ->
            log.log("setup", "sent", "tap", v, lastRecordIdState.value)
        }
        graph.usage("share")
        withContext(Dispatchers.Main) { // 공유 시트는 메인 스레드에서 연다
            activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "${r.text}\n${r.url}"),
                    activity.getString(R.string.share_title),
                )
            )
        }
    }
}
