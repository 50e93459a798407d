package app.welrerex.draft

import app.welrerex.record.StatusChange

/**
 * A command recognised from a spoken utterance.
 */
sealed interface VoiceCommand {
    /** Set the [rows] of [item] to [value]; [unsure] marks an uncertain match. */
    data class SetRows(val item: String, val rows: List<String>, val value: String,
                       val unsure: Boolean = false) : VoiceCommand

    /** Add pick(s) to [item]. */
    data class SetPicks(val item: String, val picks: List<String>, val unsure: Boolean = false) : VoiceCommand
    /**
     * Either field may be null. It logs as cmd_set together with SetRows and SetPicks, so the log
     * cannot tell the three apart.
     */
    data class AddSnack(val item: String, val at: String?, val amount: String?, val unsure: Boolean = false) : VoiceCommand
    /** "no burping" — say there were none for [item]. */
    data class ItemNone(val item: String?) : VoiceCommand
    /** Move to the next step. */
    data object Next : VoiceCommand
    /**
     * Jump to step [n]; nothing in this type bounds [n].
     */
    data class GoStep(val n: Int) : VoiceCommand
    data object Undo : VoiceCommand
    data object Confirm : VoiceCommand
    data object Send : VoiceCommand
    /**
     * Yes and No carry no data, so what they answer is not part of the command.
     */
    data object Yes : VoiceCommand
    data object No : VoiceCommand
    data object Stop : VoiceCommand
    /** Add meds by verbal dictation; [count] pills. */
    data class MedRows(val count: Int) : VoiceCommand
    /** A status note. */
    data class Status(val change: StatusChange) : VoiceCommand
    data object Draft : VoiceCommand
    /** Step back one screen. */
    data object Back : VoiceCommand
    /** "fix what I said". */
    data object Edit : VoiceCommand
    /** "try again". */
    data object Retry : VoiceCommand
    /** "other" / "something else", optionally for an [item] and [row]. */
    data class SayOther(val item: String?, val row: String? = null) : VoiceCommand
    /** "scroll down"/"page up". */
    data class Scroll(val down: Boolean) : VoiceCommand
    /** No value recognised on the current screen; [items] are the named candidates. */
    data class Unclear(val items: List<String>) : VoiceCommand
    /** Free text that matched no other command. */
    data class Other(val text: String) : VoiceCommand

    /**
     * SayOther logs as cmd_other, but free-text Other logs as cmd_miss; the two labels are
     * distinct.
     */
    companion object {
        // A cmd_* log field label (never the utterance). The exhaustive `when` fails to compile
        // until a new subtype is named here.
        fun logName(c: VoiceCommand): String = when (c) {
            is VoiceCommand.Other -> "cmd_miss"
            is VoiceCommand.SetRows, is VoiceCommand.SetPicks, is VoiceCommand.AddSnack -> "cmd_set"
            is VoiceCommand.ItemNone -> "cmd_none"
            // Data objects are singletons, so they match by equality without `is`; data classes
            // need `is` to match any instance.
            VoiceCommand.Next -> "cmd_next"
            is VoiceCommand.GoStep -> "cmd_step"
            VoiceCommand.Undo -> "cmd_undo"
            VoiceCommand.Confirm -> "cmd_confirm"
            VoiceCommand.Send -> "cmd_send"
            VoiceCommand.Yes -> "cmd_yes"
            VoiceCommand.No -> "cmd_no"
            VoiceCommand.Stop -> "cmd_stop"
            is VoiceCommand.MedRows -> "cmd_med_rows"
            is VoiceCommand.Status -> "cmd_status"
            VoiceCommand.Draft -> "cmd_draft"
            VoiceCommand.Back -> "cmd_back"
            VoiceCommand.Edit -> "cmd_edit"
            VoiceCommand.Retry -> "cmd_retry"
            is VoiceCommand.SayOther -> "cmd_other"
            is VoiceCommand.Scroll -> "cmd_scroll"
            is VoiceCommand.Unclear -> "cmd_unclear"
        }
    }
}
