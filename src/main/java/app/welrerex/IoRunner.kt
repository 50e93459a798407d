/*
 * Runs a suspending block on the IO dispatcher while busyState is true, then turns any failure
 * into UI state. Cancellation is rethrown, and other failures are reported and logged by code.
 * After that, test_ended moves to Step.Ended, and keep_ended clears the caregiver and returns to
 * Step.Room with a message. Anything else shows activity.errorText, and each return sets busyState
 * back to false.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.listen.ListenService
import app.welrerex.record.ApiError
import app.welrerex.record.RoomInfo
import app.welrerex.record.UsageLog
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class IoRunner(
    private val activity: RecordActivity,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val log: UsageLog,
    private val graph: Graph,
    private val stepState: MutableState<Step>,
    private val roomInfoState: MutableState<RoomInfo?>,
) {
    suspend operator fun invoke(block: suspend () -> Unit) {
        busyState.value = true
        // Clears the previous run's message so a stale error is not shown while this block runs.
        errorState.value = null
        // runCatching also catches CancellationException, which is why it is rethrown separately
        // below.
        val outcome = runCatching { withContext(Dispatchers.IO) { block() } }
        val e = outcome.exceptionOrNull()
        if (e == null) {
            busyState.value = false
            return
        }
        // A cancelled caller stops here: it is no failure to report.
        if (e is CancellationException) { busyState.value = false; throw e }
        // Every failure is reported and logged before the test_ended /
        // keep_ended branches, so those cases leave a record too.
        val code = (e as? ApiError)?.code ?: e::class.simpleName ?: "unknown"
        // The report is launched on scope, not awaited, so the state changes below do not wait for
        // it.
        scope.launch(Dispatchers.IO) { graph.reportError("record", code) }
        log.log("error", code, "sys")
        if (e is ApiError && e.code == "test_ended") {
            ListenService.stop(activity)
            stepState.value = Step.Ended
            busyState.value = false
            return
        }
        if (e is ApiError && e.code == "keep_ended") {
            // Stop the mic, clear the caregiver and go back to the room step.
            ListenService.stop(activity)
            withContext(Dispatchers.IO) { graph.caregiverClear() }
            roomInfoState.value = null
            stepState.value = Step.Room()
            errorState.value = activity.getString(R.string.keep_ended)
            busyState.value = false
            return
        }
        // Non-API failures, and API codes other than the two above, get their message from
        // activity.errorText.
        errorState.value = activity.errorText(e)
        busyState.value = false
    }
}
