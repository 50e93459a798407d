package app.welrerex.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 탭을 받기만 하고 아무것도 하지 않는 핸들러.
internal object StandbyTapHandler : PointerInputEventHandler {
    /**
     * Never returns on its own; detectTapGestures keeps looping until the pointer scope is
     * cancelled.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures { }
}
