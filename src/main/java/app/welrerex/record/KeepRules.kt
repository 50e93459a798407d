/*
 * Checks room info for consent eligibility and flags the error codes that need a refetch.
 */
package app.welrerex.record

internal object KeepRules {
    const val KEEP_MIN = 1
    const val KEEP_MAX = 365
    const val DELETE_CONFIRM = "기록 삭제"

    fun canConsent(info: RoomInfo?): Boolean {
        info ?: return false
        // Trial rooms qualify; otherwise keep_days must be 1 to 365, with null counted as 0.
        val enabled = info.kind == "trial" || (info.keep_days ?: 0) in KEEP_MIN until KEEP_MAX + 1
        return enabled
    }

    fun mustRefetch(code: String?): Boolean =
        code == "keep_days_changed" || code == "keep_days_required"
}
