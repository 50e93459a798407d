/*
 * Turns parsed voice commands into changes to a journal's picks and current step, with no side
 * effects. `apply` takes the current `JournalVoice` and a `VoiceCommand` and returns the new state
 * with a `VoiceEffect`. The effect tells the caller whether something changed, moved, missed, was
 * blocked, was unclear, or must be handled outside through `Hook`. Every edit saves the previous
 * picks map as a single undo snapshot. `other` works out which item and row a "say other" command
 * targets, and can mark that row as other.
 */
package app.welrerex.draft

import app.welrerex.draft.VoiceCommand.AddSnack
import app.welrerex.draft.VoiceCommand.Confirm
import app.welrerex.draft.VoiceCommand.GoStep
import app.welrerex.draft.VoiceCommand.ItemNone
import app.welrerex.draft.VoiceCommand.Next
import app.welrerex.draft.VoiceCommand.Other
import app.welrerex.draft.VoiceCommand.Retry
import app.welrerex.draft.VoiceCommand.SayOther
import app.welrerex.draft.VoiceCommand.SetPicks
import app.welrerex.draft.VoiceCommand.SetRows
import app.welrerex.draft.VoiceCommand.Undo
import app.welrerex.draft.VoiceCommand.Unclear

/**
 * 음성 입력의 순수 로직.
 * 문항 조작·단계 전이만 다룬다.
 */
object VoiceJournal {
    /** "다른 방법"의 대상 산정. */
    fun other(book: ChoiceBook, keys: List<String>, s: JournalVoice, cmd: SayOther, hour: Int?): OtherTarget? {
        if (keys.isEmpty()) return null
        // When no item is named, the current step's item is used. The step is clamped first, so
        // step 7 with 3 keys picks keys[2].
        val item = cmd.item ?: keys[s.step.coerceIn(0, keys.size - 1)]
        val index = keys.indexOf(item); val p = s.picked[item] ?: return null
        // A named item that is not in keys gives -1 here.
        if (index < 0) return null
        // With no row, the whole item is the target and nothing changes, so the last flag is
        // false.
        if (cmd.row == null) return OtherTarget(item, null, p, index, false)
        val choices = book.items[item] ?: return null
        // Only a live row of a rows item can be switched to other, and the other word itself is
        // never a valid row.
        if (choices.kind != "rows" || !choices.live.contains(cmd.row) || cmd.row == book.words.other) return null
        val prev = p.rows[cmd.row]
        if (prev?.value == book.words.other) return OtherTarget(item, cmd.row, p, index, false)
        val rows = p.rows.toMutableMap()
        // Any earlier other text and hour are kept. The passed hour fills in only when there was
        // none.
        rows[cmd.row] = RowPick(book.words.other, prev?.other ?: "", prev?.hour ?: hour, voice = true)
        // The flag is true because the pick was changed. none is cleared because a row now holds a
        // value.
        return OtherTarget(item, cmd.row, p.copy(none = false, rows = rows), index, true)
    }

    /** 필수 항목(`JournalConfig.REQUIRED_ITEMS`)이 비어 있으면 confirm 은
     *  첫 빈 항목으로 단계를 옮기고 Blocked 를 낸다. */
    fun apply(
        book: ChoiceBook, keys: List<String>, s: JournalVoice, cmd: VoiceCommand,
        hour: Int?, required: List<String> = JournalConfig.REQUIRED_ITEMS,
    ): Pair<JournalVoice, VoiceEffect> {
        // With no keys, `coerceIn(0, -1)` below would throw, so the command misses right away.
        if (keys.isEmpty()) return s to VoiceEffect.Miss
        val w = book.words

        // Stores the pick and moves the step to the item's clamped index. The old picks become the
        // undo snapshot. An item missing from keys gives -1, which clamps to step 0.
        fun putItem(item: String, picked: Picked, unsure: Boolean, step: Int = keys.indexOf(item)): Pair<JournalVoice, VoiceEffect> =
            JournalVoice(s.picked + (item to picked), step.coerceIn(0, keys.size - 1), s.picked) to
                VoiceEffect.Changed(item, unsure)

        return when (cmd) {
            is SetRows -> {
                val choices = book.items[cmd.item]; val p = s.picked[cmd.item]
                // Any invalid part makes the whole command a Miss, so nothing is partly written.
                if (choices == null || p == null || choices.kind != "rows" ||
                    !choices.values.contains(cmd.value) || cmd.rows.isEmpty() ||
                    cmd.rows.any { !choices.live.contains(it) }
                ) {
                    s to VoiceEffect.Miss
                } else {
                    putItem(
                        cmd.item,
                        p.copy(none = false, rows = p.rows + cmd.rows.associateWith {
                            // Rows that already have an hour keep it. Only new rows take the
                            // passed hour.
                            RowPick(cmd.value, hour = p.rows[it]?.hour ?: hour, voice = true)
                        }),
                        cmd.unsure,
                    )
                }
            }
            is SetPicks -> {
                val choices = book.items[cmd.item]; val p = s.picked[cmd.item]
                if (choices == null || p == null || choices.kind != "picks" ||
                    cmd.picks.isEmpty() || cmd.picks.any { !choices.picks.contains(it) }
                ) {
                    s to VoiceEffect.Miss
                } else {
                    putItem(
                        cmd.item,
                        p.copy(none = false, rows = p.rows + cmd.picks.associateWith {
                            // Each pick is stored as a row keyed by itself, with itself as the
                            // value.
                            RowPick(it, hour = p.rows[it]?.hour ?: hour, voice = true)
                        }),
                        cmd.unsure,
                    )
                }
            }
            is AddSnack -> {
                val choices = book.items[cmd.item]?.snack; val p = s.picked[cmd.item]
                // The command misses when the snack list is full, when a time or amount is not
                // offered, or when both are absent.
                if (choices == null || p == null || p.snacks.size >= JournalConfig.MAX_SNACKS ||
                    (cmd.at != null && !choices.whens.contains(cmd.at)) ||
                    (cmd.amount != null && !choices.values.contains(cmd.amount)) ||
                    (cmd.at == null && cmd.amount == null)
                ) {
                    s to VoiceEffect.Miss
                } else {
                    putItem(cmd.item, p.copy(none = false, snacks = p.snacks + listOf(
                        SnackPick(cmd.at, "", cmd.amount, hour, voice = true),
                    )), cmd.unsure)
                }
            }
            is ItemNone -> {
                val item = cmd.item ?: keys[s.step.coerceIn(0, keys.size - 1)]
                val p = s.picked[item]
                // The item's Picked is replaced, keeping only other and hour, and the step moves
                // to the next item. For example, index 1 of 3 goes to step 2.
                if (p == null) s to VoiceEffect.Miss
                else putItem(item, Picked(none = true, other = p.other, hour = p.hour ?: hour, voice = true), false, keys.indexOf(item) + 1)
            }
            // Next stops at the last step instead of wrapping. GoStep is 1-based, so n = 2 selects
            // step 1.
            Next -> s.copy(step = (s.step + 1).coerceIn(0, keys.size - 1)) to VoiceEffect.Moved
            is GoStep -> if (cmd.n in 1..keys.size) s.copy(step = cmd.n - 1) to VoiceEffect.Moved
                         else s to VoiceEffect.Miss
            Undo -> {
                val undone = s.undo
                // The snapshot is cleared, so a second Undo in a row misses.
                if (undone != null) JournalVoice(undone, s.step, null) to VoiceEffect.Changed(keys[s.step.coerceIn(0, keys.size - 1)])
                else s to VoiceEffect.Miss
            }
            Confirm -> {
                // The first required item, in keys order, whose composed text is empty blocks the
                // confirm. Missing choices fall back to a text kind, and missing picks fall back
                // to an empty Picked.
                val blocked = keys.firstOrNull { it in required && Choices.compose(book.items[it] ?: ItemChoices("text"), s.picked[it] ?: Picked(), w).isEmpty() }
                if (blocked != null) s.copy(step = keys.indexOf(blocked)) to VoiceEffect.Blocked(blocked)
                else s to VoiceEffect.Hook(Confirm)
            }
            Retry -> s to VoiceEffect.Miss
            is Unclear -> s to VoiceEffect.Unclear(cmd.items)
            is Other -> s to VoiceEffect.Miss
            else -> s to VoiceEffect.Hook(cmd)
        }
    }
}
