package app.welrerex.record

/**
 * Das Urteil über einen einzelnen Sendeversuch.
 *
 * Declaration order fixes ordinal and compareTo, so reordering changes both.
 */
enum class SendOutcome {
    OK,

    DROP,

    DROP_FINAL,

    KEEP,
}
