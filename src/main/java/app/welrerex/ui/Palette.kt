/*
 * Holds the app's fixed Compose colors in one object, grouped as general colors, standby water
 * scene colors and brand button colors, with each fill paired with an on- color for the text or
 * icons drawn over it.
 */
package app.welrerex.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val white = Color(0xFFFFFFFF)
    val black = Color(0xFF000000)
    val picked = Color(0xFF2E7D32)
    val onPicked = white
    /**
     * Alpha byte F0 makes this black scrim nearly opaque, so little shows through it.
     */
    val standbyScrim = Color(0xF0000000)

    // 대기화면 물 장면 — 하늘, 먼 물, 앞으로 갈수록 짙어지는 물결 세 겹.
    val waterSky = Color(0xFFE1F5FE)
    val waterFar = Color(0xFFB3E5FC)
    val waterWaves = listOf(Color(0xFF81D4FA), Color(0xFF4FC3F7), Color(0xFF29B6F6))
    val onWater = Color(0xFF0B2A4A)
    val standbyButton = Color(0xFF0D47A1)
    val onStandbyButton = white

    // 브랜드 버튼 색
    val googleLight = white
    val onGoogleLight = Color(0xFF1F1F1F)
    val googleLightBorder = Color(0xFF747775)
    val googleDark = Color(0xFF131314)
    val onGoogleDark = Color(0xFFE3E3E3)
    val googleDarkBorder = Color(0xFF8E918F)
    val naver = Color(0xFF03C75A)
    val onNaver = white
    val kakao = Color(0xFFFEE500)
    /**
     * Kakao's content color is black at 85 percent alpha, not a separate solid color.
     */
    val onKakao = black.copy(alpha = 0.85f)
    val facebook = Color(0xFF1877F2)
    val onFacebook = white
    val line = Color(0xFF06C755)
    val onLine = white
    val band = white
    val onBand = Color(0xFF1E1E1E)
    val bandBorder = Color(0xFF767676)
}
