package app.welrerex.ui

import androidx.compose.ui.unit.dp

// 간격 스케일 (x1 = 4dp, h = 반 단계).
object Space {
    /**
     * Half steps add 2dp, e.g. x1h is 6dp, between x1 at 4dp and x2 at 8dp.
     */
    val x1 = 4.dp; val x1h = 6.dp; val x2 = 8.dp; val x2h = 10.dp
    val x3 = 12.dp; val x3h = 14.dp; val x4 = 16.dp; val x5 = 20.dp
    val x6 = 24.dp; val x8 = 32.dp; val x12 = 48.dp
}
