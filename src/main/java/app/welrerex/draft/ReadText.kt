package app.welrerex.draft

/**
 * A voice command as it is read aloud to the parent, or null when there is
 * nothing to read.
 */
object ReadText {
    /**
     * For SetRows, only the value text before "(" is read. A reply that is empty after trimming
     * becomes null.
     */
    fun of(cmd: VoiceCommand, book: ChoiceBook, itemLabel: String?): String? =
        when (cmd) {
            is VoiceCommand.SetRows -> (cmd.rows + cmd.value.substringBefore("(")).joinToString(" ")
            is VoiceCommand.SetPicks -> cmd.picks.joinToString(" ")
            is VoiceCommand.AddSnack ->
                listOfNotNull(book.items[cmd.item]?.snack?.label, cmd.at, cmd.amount).joinToString(" ")
            is VoiceCommand.ItemNone -> listOfNotNull(itemLabel, book.words.none).joinToString(" ")
            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }
}
