package app.welrerex.recorder.core

/** Picks how to deliver a reply line: recorded voice file, TTS, or a ding. */
object ReplyPlan {
    /** @param chosen a voice id or "tts". @param fileOk whether the raw asset is
     *  usable. @param ttsOk whether TTS is available for the lang. */
    fun resolve(
        book: VoiceBook,
        lang: String,
        chosen: String,
        line: ReplyLine,
        fileOk: (String) -> Boolean,
        ttsOk: (String) -> Boolean,
    ): ReplyAction {
        // Unknown languages are treated as Korean, as in ReplyLine.text.
        val lng = if (lang == "en") "en" else "ko"
        if (chosen != VoicePack.DEVICE_TTS) {
            // Try the chosen voice first, then the language default.
            val order = listOfNotNull(chosen, book.defaultId(lng)).distinct()
            for (id in order) {
                // A voice lacking this line, or an unusable file, moves on to the next candidate.
                val f = book.voice(lng, id)?.lines?.get(line.key) ?: continue
                if (fileOk(f.raw)) return ReplyAction.PlayFile(f.raw, f.ms, id)
            }
        }
        // Reached when "tts" was chosen or no file could play.
        if (ttsOk(lng)) return ReplyAction.Speak(line.text(lng), lng)
        return ReplyAction.Ding
    }
}
