package app.welrerex.record

/** How the new status differs from the last one, mapped to a [ChangeFlag]. */
enum class StatusChange(val flag: ChangeFlag) {
    /**
     * SAME reports NONE; every other change maps to the flag of the same name.
     */
    SAME(ChangeFlag.NONE),
    BETTER(ChangeFlag.BETTER),
    WORSE(ChangeFlag.WORSE),
    OTHER(ChangeFlag.OTHER),
}
