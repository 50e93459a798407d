/*
 * Test screens share one layout: a padded, vertically scrolling column with a headline title on
 * top and the caller's content below it, plus a full-width modifier with a minimum height.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.record.KeepRules
import app.welrerex.record.RoomCode
import app.welrerex.record.RoomInfo

/**
 * Sets only a minimum, so anything using this modifier can still grow taller than Sizes.tall.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

const val FEEDBACK_MAX = 900

@Composable
private fun TestPage(title: String, content: @Composable () -> Unit) {
    // Padding comes after verticalScroll, so it sits inside the scrolled area and moves with the
    // content rather than staying fixed at the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberSaidScroll())
            .padding(Space.x5),
        verticalArrangement = Arrangement.spacedBy(Space.x3h),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // Whatever the lambda emits becomes direct children of the Column, so spacedBy puts the
        // Space.x3h gap between each of them too, not only under the title.
        content()
    }
}
