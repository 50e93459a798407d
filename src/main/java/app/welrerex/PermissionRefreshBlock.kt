/*
 * Overwrites both permission states with fresh checks, so grants or revokes since the last read
 * show up.
 */
package app.welrerex

import android.Manifest
import android.content.pm.PackageManager

import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/** Re-reads the notification and microphone permission state. */
internal fun permissionRefreshBlock(
    notiOn: () -> Boolean,
    activity: RecordActivity,
    notiOk: MutableState<Boolean>,
    micOk: MutableState<Boolean>,
) {
    // The notification check comes from the caller's notiOn.
    notiOk.value = notiOn()
    // True only when RECORD_AUDIO is granted, otherwise false.
    micOk.value = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
}
