/*
 * Replaces issue with WakeIssue.afterGrant's result, computed from the current issue, the
 * mic-permission flag and the permission string resource id.
 */
package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.record.WakeIssue

/** 許可の後、マイクの許可状態から起動の問題を更新する。 */
suspend fun wakeIssueCheck(
    issue: MutableState<Int?>,
    micOk: MutableState<Boolean>,
) {
    issue.value =
        WakeIssue.afterGrant(
            issue.value,
            micOk.value,
            R.string.wake_issue_permission,
        )
}
