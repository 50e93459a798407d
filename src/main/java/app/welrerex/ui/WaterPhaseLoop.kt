package app.welrerex.ui

import androidx.compose.runtime.MutableFloatState
import app.welrerex.record.StandbySaver
import kotlinx.coroutines.delay

// 물결 위상 구동 — 80ms(약 12fps)마다 한 걸음씩 끝없이 나아간다.
internal suspend fun waterPhaseLoop(phase: MutableFloatState) {
    // Never exits; only cancelling the calling coroutine stops it, at the delay.
    while (true) { delay(80); phase.floatValue = StandbySaver.next(phase.floatValue) }
}
