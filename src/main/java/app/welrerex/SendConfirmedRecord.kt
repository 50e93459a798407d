/*
 * Confirms a record visit and handles the outcome. It builds the confirm request from the Compose
 * state for edits, status flag, numeric values and status note, and passes it to the record flow.
 * On success it logs the send, the setup and the per-item choices against the new record id. It
 * then starts sending, refreshes the queue counters and marks the visit as sent. On a block it
 * logs the code and shows an error text.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceKeys
import app.welrerex.draft.ChoiceState
import app.welrerex.draft.Choices
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.LastPage
import app.welrerex.draft.SetupKeys
import app.welrerex.draft.SetupRules
import app.welrerex.draft.WorkSpan
import app.welrerex.notice.Notices
import app.welrerex.record.ConfirmCheck
import app.welrerex.record.SendState
import app.welrerex.record.StatusChange
import app.welrerex.record.UsageLog
import app.welrerex.sync.ConfirmWorker

import kotlinx.coroutines.CoroutineScope

/**
 * Expects graph.recordFlow to be set and step to be a Step.Confirm; otherwise the non-null
 * assertion or the cast throws before anything is sent.
 */
internal fun sendConfirmedRecord(
    graph: Graph,
    step: Step,
    activity: RecordActivity,
    log: UsageLog,
    source: String,
    book: ChoiceBook,
    workNow: () -> WorkSpan,
    scope: CoroutineScope,
    flushNow: () -> Unit,
    edits: MutableState<Map<String, String>>,
    flag: MutableState<StatusChange?>,
    vals: MutableState<Map<String, Map<String, String>>>,
    flagOther: MutableState<String>,
    lastRecordId: MutableState<String>,
    choiceState: MutableState<ChoiceState?>,
    lastAsk: MutableState<LastPage.Ask?>,
    feedbackDue: MutableState<Boolean>,
    feedbackError: MutableState<String?>,
    pending: MutableState<Int>,
    held: MutableState<Int>,
    queuedHere: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val flow = graph.recordFlow!!
    // Values are cleaned per group, so {"bp": {"sys": "120", "dia": " ", "x": "abc"}} becomes
    // {"bp": {"sys": 120.0, "x": NaN}}, and a group left empty is dropped. The note is only sent
    // when the flag is OTHER and the text is not blank; it is trimmed and formatted with
    // status_note, and an empty string is sent otherwise.
    val r = flow.confirm(
        (step as Step.Confirm).visitId,
        edits.value,
        flag.value?.flag,
        // blank values are dropped, unparsable ones are sent as NaN
        vals.value.mapValues { group ->
            group.value.filterValues(String::isNotBlank).mapValues { it.value.toDoubleOrNull() ?: Double.NaN }
        }.filterValues { it.isNotEmpty() },
        if (flag.value == StatusChange.OTHER && flagOther.value.isNotBlank())
            activity.getString(R.string.status_note, flagOther.value.trim())
        else
            "",
    )
    when (r) {
        is ConfirmCheck.Ok -> {
            lastRecordId.value = r.req.record_id
            log.log("confirm", "confirm", source, flag.value?.flag?.wire, r.req.record_id)
            log.log("send", "send", source, flag.value?.flag?.wire, r.req.record_id)
            // Setup lines are logged as "sys" entries tied to the new record id. The role falls
            // back to the default role when none is set, and the input line is only logged when it
            // is non-null.
            graph.setupStore.let { setup ->
                SetupKeys.sentLines(
                    graph.roles.writer,
                    graph.role ?: graph.roles.defaultRole,
                    setup.who,
                    setup.age,
                    setup.sex,
                ).forEach { log.log("setup", "sent", "sys", it, r.req.record_id) }
                log.log("setup", "sent", "sys", SetupKeys.test(setup.fit), r.req.record_id)
                setup.input?.let { log.log("setup", "sent", "sys", it, r.req.record_id) }
            }
            // The book is narrowed by this visit's setup and the current work span. Items missing
            // from it are looked up as a plain ItemChoices("text").
            val small = SetupRules.book(
                book,
                graph.setupStore.forVisit(step.visitId),
                workNow(),
            )
            // Only picks made for this same visit are logged. Entries without an hour are skipped,
            // and the hour is truncated to an Int for the key.
            choiceState.value
                ?.takeIf { it.visitId == step.visitId }
                ?.picked
                ?.forEach { (item, ids) ->
                    Choices.entries(small.items[item] ?: ItemChoices("text"), ids, book.words).forEach { entry ->
                        entry.hour?.let { hour ->
                            log.log(
                                "item_at",
                                item,
                                if (entry.voice) "voice" else "tap",
                                ChoiceKeys.at(book.version, book.items[item] ?: ItemChoices("text"), book.words, entry.id, hour.toInt()),
                                r.req.record_id,
                            )
                        }
                    }
                }
            // Logs one item_final entry per final key, marked as voice or tap.
            choiceState.value
                ?.takeIf { it.visitId == step.visitId }
                ?.picked
                ?.forEach { (item, ids) ->
                    ChoiceKeys.finals(book.version, small.items[item] ?: ItemChoices("text"), book.words, ids).forEach { k ->
                        log.log("item_final", item, if (k.voice) "voice" else "tap", k.value, r.req.record_id)
                    }
                }
            // Logs one item_off entry per off key, using the same item lookup as the final keys.
            choiceState.value
                ?.takeIf { it.visitId == step.visitId }
                ?.picked
                ?.forEach { (item, ids) ->
                    ChoiceKeys.offs(book.version, small.items[item] ?: ItemChoices("text"), book.words, ids).forEach { k ->
                        log.log("item_off", item, if (k.voice) "voice" else "tap", k.value, r.req.record_id)
                    }
                }
            // Testers get a feedback prompt with any earlier feedback error cleared.
            if (graph.isTester) {
                lastAsk.value = LastPage.ask(graph.setupStore)
                feedbackDue.value = true
                feedbackError.value = null
            }
            Notices.clearPending(activity)
            graph.usage("F9")
            graph.usage("F10")
            graph.recordFlow!!.sendPending()
            graph.usage("F5")
            // The counters are read from the store after sendPending is called, so the screen
            // reflects the queue at that moment.
            val s = SendState.of(graph.recordStore.all(), step.visitId)
            pending.value = s.waiting
            held.value = s.held
            queuedHere.value = s.thisVisitQueued
            sent.value = true
            // Any failure while removing the autosaved journal is swallowed, so the worker is
            // still enqueued and the flush still runs.
            scope.runCatching { graph.journalAutosave.remove(step.visitId) }
            ConfirmWorker.enqueue(activity)
            flushNow()
        }
        is ConfirmCheck.Blocked -> {
            // Leaves the form state untouched so the user can correct the input and confirm again.
            log.log("error", "confirm_${r.code}", "sys")
            error.value = activity.blockText(r.code)
        }
    }
}
