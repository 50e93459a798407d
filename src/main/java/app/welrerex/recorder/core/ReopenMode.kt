package app.welrerex.recorder.core

/** Recognizer reopen modes with their display labels. */
enum class ReopenMode(val label: String) {
    /** Old behavior: tear down and create the recognizer anew. */
    RECREATE("옛 방식(부수고 새로)"),

    /** Reopen the same recognizer. */
    REUSE("같은 인식기 다시"),

    /** Prepare the next recognizer in advance. */
    SPARE("다음 인식기 미리"),
}
