package app.welrerex.record

/** Das Urteil über einen einzelnen Sendeversuch. */
enum class SendOutcome {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    OK,

    DROP,

    DROP_FINAL,

    KEEP,
}
