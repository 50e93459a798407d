/*
 * Overlays a yes/no prompt panel on top of any screen content, showing it only while the caller
 * passes a non-null question and reporting taps through onYes or onNo. The composable keeps no
 * state of its own, so the panel stays visible until the caller passes null again.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.welrerex.R

/**
 * Draws [content] full-size and, when [question] is not null, overlays a box at the bottom
 * with the question, an optional voice hint line, and large yes/no buttons.
 */
@Composable
fun AskBox(
    question: String?,
    onYes: () -> Unit,
    onNo: () -> Unit,
    voiceHint: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The box fills the whole area, so BottomCenter alignment pins the panel to the bottom edge of
    // the screen rather than of the content. Because content is emitted first, the panel draws
    // above it.
    Box(modifier = Modifier.fillMaxSize()) {
        content()
        // Only null hides the panel; an empty string still shows it with a blank question line.
        if (question != null) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .testTag("ask_box"),
                color = MaterialTheme.colorScheme.primaryContainer,
                tonalElevation = Sizes.askTonal,
                shadowElevation = Sizes.askShadow,
            ) {
                // The x4 padding insets everything from the panel edges, and spacedBy puts a fixed
                // gap between the question, the optional hint and the button row.
                Column(
                    modifier = Modifier.padding(Space.x4),
                    verticalArrangement = Arrangement.spacedBy(Space.x2h),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = question,
                        style = MaterialTheme.typography.headlineSmall,
                        // Announced right away by screen readers when the question changes.
                        modifier = Modifier.testTag("ask_question").semantics {
                            liveRegion = LiveRegionMode.Assertive
                        },
                    )
                    // The hint line is left out unless voiceHint is true, and it defaults to
                    // false.
                    if (voiceHint) {
                        Text(
                            text = stringResource(R.string.ask_hint),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.testTag("ask_hint"),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.x3)) {
                        // Both buttons use weight(1f), so each gets half the row width after the
                        // x3 gap. The heightIn minimum keeps them at least Sizes.tall even with
                        // short labels.
                        Button(
                            onClick = onYes,
                            modifier = Modifier.weight(1f).heightIn(min = Sizes.tall)
                                .testTag("ask_yes"),
                        ) {
                            Text(stringResource(R.string.ask_yes))
                        }
                        // The outlined style sets "no" apart from the filled "yes" button, and its
                        // click goes straight to onNo with no check.
                        OutlinedButton(
                            onClick = onNo,
                            modifier = Modifier.weight(1f).heightIn(min = Sizes.tall)
                                .testTag("ask_no"),
                        ) {
                            Text(stringResource(R.string.ask_no))
                        }
                    }
                }
            }
        }
    }
}
