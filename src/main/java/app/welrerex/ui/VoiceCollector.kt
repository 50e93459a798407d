/*
 * Receives a flow of voice commands and applies each one to the shared picked-choice map and
 * current step. It scrolls the form, logs usage and reports the outcome through onVoice. Every
 * command first passes VoiceGate. SayOther commands resolve a target and open a free-text ask
 * through the current OtherSay. All other commands go through VoiceJournal.apply together with the
 * undo snapshot. The state objects are shared with the composable, so writes here update the
 * screen.
 */
package app.welrerex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceKeys
import app.welrerex.draft.Choices
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.JournalVoice
import app.welrerex.draft.OtherTarget
import app.welrerex.draft.Picked
import app.welrerex.draft.VoiceCommand
import app.welrerex.draft.VoiceEffect
import app.welrerex.draft.VoiceGate
import app.welrerex.draft.VoiceJournal
import app.welrerex.draft.Words

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * 음성 명령을 받아 기록 화면의 선택과 단계에 반영합니다.
 * 게이트를 통과하지 못한 명령은 기록만 남기고 훅 효과를 알립니다.
 */
internal class VoiceCollector(
    val holdNow: State<() -> Boolean>,
    val usage: UsageSink,
    val onVoice: (VoiceCommand, VoiceEffect) -> Unit,
    val otherSayNow: State<OtherSay?>,
    val book: ChoiceBook,
    val keys: List<String>,
    val nowHour: () -> Int,
    val version: Int,
    val words: Words,
    val scope: CoroutineScope,
    val required: List<String>,
    val pickedState: MutableState<Map<String, Picked>>,
    val stepState: MutableIntState,
    val scroll: ScrollState,
    val tops: SnapshotStateMap<Int, Int>,
    val undoState: MutableState<Pair<Map<String, Picked>, Map<String, Picked>>?>,
) : FlowCollector<VoiceCommand> {
    override suspend fun emit(cmd: VoiceCommand) {
        // holdNow wraps a lambda, so the hold flag is read fresh for each command.
        val hold = holdNow.value()
        val first = VoiceGate.first(hold, cmd)
        // A command that does not pass the gate is logged as "ask" and reported as a Hook, and it
        // leaves all state unchanged.
        if (first != VoiceGate.First.PASS) {
            usage.log("voice", VoiceCommand.logName(cmd), "voice", "ask")
            onVoice(cmd, VoiceEffect.Hook(cmd))
            return
        }
        if (cmd is VoiceCommand.SayOther) {
            val say = otherSayNow.value
            // With no OtherSay available the target stays null, so the command is logged as
            // "miss".
            val t: OtherTarget? = say?.let {
                val vo = JournalVoice(pickedState.value, stepState.intValue)
                VoiceJournal.other(book, keys, vo, cmd, nowHour())
            }
            usage.log("voice", VoiceCommand.logName(cmd), "voice", if (t == null) "miss" else null)
            if (t != null && say != null) {
                // An item with no entry in the book falls back to plain text choices.
                val choices = book.items[t.item] ?: ItemChoices("text")
                if (t.chose) {
                    pickedState.value = pickedState.value + (t.item to t.picked)
                    val k = ChoiceKeys.row(version, choices, words, t.row!!, words.other)
                    usage.log("item_set", t.item, "voice", k)
                }
                // The scroll is launched and not awaited, so emit returns before the animation
                // ends.
                if (t.step != stepState.intValue) stepState.intValue = t.step
                scope.launch { scroll.animateScrollTo(tops[t.step] ?: 0) }
                if (t.row != null) {
                    val ask = ChoiceKeys.row(version, choices, words, t.row, words.other)
                    // The callback reads pickedState when the answer arrives, so changes made in
                    // the meantime are kept; a row target fills that row, while no row fills the
                    // item's own other text, using the hour at answer time.
                    say.ask(t.item, ask) { text ->
                        val p = pickedState.value.getValue(t.item)
                        pickedState.value = pickedState.value + (t.item to Choices.rowOther(p, t.row, text))
                    }
                } else say.ask(t.item, "other") { text ->
                    val p = pickedState.value.getValue(t.item)
                    pickedState.value = pickedState.value + (t.item to Choices.setOther(p, text, nowHour()))
                }
                onVoice(cmd, VoiceEffect.Hook(cmd))
                return
            }
            onVoice(cmd, VoiceEffect.Miss)
            return
        }
        // undoState pairs the map left by the last change with its undo data; the undo data is
        // passed only if nothing changed since. For example, undoState=(P1,U) with picked still P1
        // gives held=U; any other map gives null.
        val held = undoState.value?.takeIf { it.first == pickedState.value }?.second
        val (ns, eff) = VoiceJournal.apply(
            book, keys,
            JournalVoice(pickedState.value, stepState.intValue, held),
            cmd, nowHour(), required,
        )
        pickedState.value = ns.picked
        // The pair is cleared whenever apply returns no undo.
        undoState.value = ns.undo?.let { ns.picked to it }
        // Blocked forces a scroll even if the step is unchanged.
        val moved = ns.step != stepState.intValue || eff is VoiceEffect.Blocked
        if (moved) {
            stepState.intValue = ns.step
            scope.launch { scroll.animateScrollTo(tops[ns.step] ?: 0) }
        }
        val changed = eff as? VoiceEffect.Changed
        val open = if (changed?.unsure == true) "unsure" else null
        usage.log("voice", VoiceCommand.logName(cmd), "voice", open)
        if (eff is VoiceEffect.Changed) {
            val p = ns.picked[eff.item]
            // last is the index of the final snack; for example, 3 snacks give 2, and a missing
            // pick or missing snacks give 0.
            val last = (p?.snacks?.size ?: 1) - 1
            for (k in ChoiceKeys.voice(version, book, cmd, last)) usage.log("item_set", eff.item, "voice", k)
        }
        onVoice(cmd, eff)
    }
}
