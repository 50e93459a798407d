package app.welrerex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** Colours and an optional shape for one entry, identified by [key]. */
internal data class Brand(
    val key: String,
    val label: Int,
    val bg: Color,
    val fg: Color,
    val border: Color? = null,
    val shape: Shape? = null,
)
