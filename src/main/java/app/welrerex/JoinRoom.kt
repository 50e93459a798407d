/*
 * Joins a room by code and phone digits, keeping the busy and error states current around the
 * EnterRoom request, which runs on the IO dispatcher. On success it stores the caregiver token, id
 * and room on graph, restores carried records, and passes AfterJoin to io. On failure it maps the
 * ApiError code to a string resource, switches step to Ended, or reloads room info when the
 * keep-days setting no longer matches.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.record.ApiError
import app.welrerex.record.Namesake
import app.welrerex.record.RoomInfo
import app.welrerex.sync.ConfirmWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun joinRoom(
    returning: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    roomInfo: MutableState<RoomInfo?>,
    graph: Graph,
    code: String,
    phone4: String,
    consent: Boolean,
    name: String,
    activity: RecordActivity,
    io: suspend (suspend () -> Unit) -> Unit,
    namesake: MutableState<String?>,
    carried: MutableState<Pair<Int, Long>>,
    startVisit: suspend () -> Unit,
    step: MutableState<Step>,
) {
    // Clearing error before the request means only this attempt's outcome is shown.
    busy.value = true; error.value = null
    // 재진입이면 keep_days를 보내지 않음
    val keep = if (returning) null else roomInfo.value?.keep_days
    val r = withContext(Dispatchers.IO) { EnterRoom(graph, code, phone4, returning, consent, name, keep)() }
    // busy drops before either branch runs, so it is already false while carried records are
    // restored and AfterJoin starts.
    busy.value = false
    r.onSuccess { tok ->
        graph.consentedVersion = null
        graph.setCaregiverToken(tok.token, tok.expires_at)
        graph.setCaregiverId(tok.caregiver_id)
        graph.room = code
        graph.isTester = true
        // The badge is set only when the token kind is exactly "edu".
        graph.eduBadge = (tok.kind == "edu")
        namesake.value = Namesake.note(tok.assigned_name)
        graph.enteredAs(tok.caregiver_id)
        val counts = withContext(Dispatchers.IO) { RestoreCarry(graph, tok)() }
        carried.value = counts
        // The first value of the restored pair gates the worker: (3, n) enqueues ConfirmWorker,
        // while (0, n) does not.
        if (counts.first > 0) ConfirmWorker.enqueue(activity)
        io { AfterJoin(graph, startVisit, step)() }
    }.onFailure { e ->
        when ((e as? ApiError)?.code) {
            "room_unknown" -> error.value = activity.getString(R.string.room_err_unknown)
            "entry_full" -> error.value = activity.getString(R.string.room_err_full)
            "rate_limited" -> error.value = activity.getString(R.string.room_err_rate)
            "other_phone" -> error.value = activity.getString(R.string.room_err_other_phone)
            "person_locked" -> error.value = activity.getString(R.string.room_err_person_locked)
            "entry_not_started" -> error.value = activity.getString(R.string.room_err_closed)
            "phone_taken" -> error.value = activity.getString(R.string.room_err_already)
            "consent_required" -> error.value = activity.getString(R.string.room_err_consent)
            "room_locked" -> error.value = activity.getString(R.string.room_err_locked)
            "entry_closed" -> error.value = activity.getString(R.string.room_err_closed)
            "invite_expired" -> error.value = activity.getString(R.string.room_err_unknown)
            "already_joined" -> error.value = activity.getString(R.string.room_err_already)
            "phone_reserved" -> error.value = activity.getString(R.string.room_err_reserved)
            "not_found" -> error.value = activity.getString(R.string.room_err_not_found)
            "test_ended" -> step.value = Step.Ended
            "keep_days_changed", "keep_days_required" -> {
                // 방 정보를 비우고 다시 불러옴
                error.value = activity.getString(R.string.room_err_keep_changed)
                // With roomInfo null, a retry computes keep as null, and if the reload fails it
                // stays null instead of keeping the outdated keep_days.
                roomInfo.value = null
                withContext(Dispatchers.IO) { RoomInfoQuery(graph, code)() }.onSuccess { roomInfo.value = it }
            }
            else -> error.value = activity.errorText(e)
        }
    }
}
