package app.welrerex.draft

/** The screen a command is parsed for. */
enum class VoiceScreen { JOURNAL, CONFIRM }
