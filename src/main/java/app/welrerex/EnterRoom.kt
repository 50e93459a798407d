/*
 * Builds a room-enter request from the given fields plus this device's mark and model, sends it
 * through testOps, and returns the outcome wrapped in a Result.
 */
package app.welrerex

import android.os.Build
import app.welrerex.record.DeviceMark
import app.welrerex.record.RoomEnterReq

internal class EnterRoom(
    private val graph: Graph,
    private val code: String,
    private val phone4: String,
    private val returning: Boolean,
    private val consent: Boolean,
    private val name: String,
    private val keep: Int?,
) {
    suspend operator fun invoke() = runCatching {
        // Consent goes as null for returning entries; new entries carry the flag.
        graph.testOps.enter(
            RoomEnterReq(
                code,
                phone4,
                if (returning) "return" else "new",
                null,
                if (returning) null else consent,
                name,
                keep,
                graph.deviceMark,
                DeviceMark.model(Build.MODEL),
            )
        )
    }
}
