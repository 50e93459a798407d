package app.welrerex.ui

import androidx.compose.ui.unit.dp

object Sizes {
    /**
     * 48dp is the Material minimum touch target size.
     */
    val touch = 48.dp
    val wideButton = 52.dp
    val tall = 56.dp
    val block = 160.dp
    val hairline = 1.dp
    val askTonal = 6.dp
    val askShadow = 8.dp
}
