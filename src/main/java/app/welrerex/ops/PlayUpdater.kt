/*
 * Checks Play for an update and starts the full-screen immediate update flow when allowed.
 */
package app.welrerex.ops

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.requestAppUpdateInfo

/**
 * Play 인앱 업데이트. IMMEDIATE 업데이트가 가능하면 전면 플로우를 띄우고 true,
 * 아니거나 실패하면 false.
 */
class PlayUpdater(private val manager: AppUpdateManager) {

    suspend fun startImmediateIfAvailable(activity: Activity, requestCode: Int = 7001): Boolean {
        // Any exception from the info request or from starting the flow is turned into false by
        // getOrDefault.
        return runCatching {
            val info = manager.requestAppUpdateInfo()
            // Both checks are needed: an update can be available while the immediate type is not
            // allowed.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // The flow's outcome is delivered to the activity's result callback under
                // requestCode.
                manager.startUpdateFlowForResult(
                    info,
                    activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
                    requestCode,
                )
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }
}
