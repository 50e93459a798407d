package app.welrerex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Ticks `secondsLeft` toward zero, once a second.
suspend fun countdownTick(secondsLeft: MutableState<Int>) {
    // The value is read again after the delay, so changes made meanwhile are kept.
    while (secondsLeft.value > 0) {
        delay(1000)
        secondsLeft.value--
    }
}
