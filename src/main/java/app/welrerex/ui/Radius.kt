/*
 * Shared corner shapes for notices, standby buttons and Kakao buttons; button alone is a nullable
 * Shape, set to null.
 */
package app.welrerex.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

object Radius {
    val button: Shape? = null
    val notice = RoundedCornerShape(8.dp)
    val standbyButton = RoundedCornerShape(28.dp)
    val kakaoButton = RoundedCornerShape(12.dp)    // 카카오: 알약 아닌 둥근사각
}
