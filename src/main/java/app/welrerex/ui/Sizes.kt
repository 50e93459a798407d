/*
 * Fixed sizes in one object: dp values for layout, and sp values for text, so only the text sizes
 * follow the user's font scale.
 */
package app.welrerex.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Sizes {
    val touch = 48.dp
    val wideButton = 52.dp
    val tall = 56.dp
    val block = 160.dp
    val hairline = 1.dp
    val askTonal = 6.dp
    val askShadow = 8.dp
    val iconSize = 24.dp
    val gap = 12.dp
    val gutter = 20.dp
    val spaceL = 24.dp
    val heading = 22.sp
    val body = 16.sp
    val caption = 14.sp
    val lineHeight = 22.sp
}
