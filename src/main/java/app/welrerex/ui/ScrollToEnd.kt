package app.welrerex.ui

import androidx.compose.foundation.ScrollState

/** Scroll the form to its end. */
internal suspend fun scrollToEnd(scroll: ScrollState) = scroll.animateScrollTo(scroll.maxValue)
