/*
 * Deletes the phone-held records, logs the tap and starts the visit, then posts the done text
 * through the error state as a notice.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.UsageLog

/** Deletes phone-held records, starts the visit and then shows the done notice. */
class DeleteRecordsThenStartVisit(
    private val graph: Graph,
    private val log: UsageLog,
    private val activity: RecordActivity,
    private val startVisit: suspend () -> Unit,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        graph.deletePhoneRecords()
        log.log("delete", "my_records_done", "tap")
        val done = activity.getString(R.string.my_records_done)
        // The notice is set only after startVisit returns, so a throwing start leaves it unset.
        startVisit()
        error.value = done
    }
}
