package app.welrerex.ui

import androidx.compose.ui.text.font.FontWeight

/** Ortak yazı kalınlıkları. */
object Weights {
    /**
     * Changing this value changes every text that uses Weights.strong.
     */
    val strong = FontWeight.Bold
}
