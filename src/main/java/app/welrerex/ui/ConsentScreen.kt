/*
 * Shows one checkbox row per purpose in needs and, when "first" is among them, an extra
 * health-data row, all held in remembered local state. Ticking a row updates the picked set or the
 * health flag, and the agree button is enabled only when nothing is busy and every required box is
 * ticked. Pressing the button hands needs back through onAgree, while error text and notes are
 * shown above it.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.welrerex.R

// The consent screen: the user agrees to each purpose in needs. When "first" is among them,
// the health-data permission gets its own explicit choice. Nothing is pre-ticked.

// Full width, at least the tall row height.
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable
fun ConsentScreen(
    needs: List<String>,
    busy: Boolean,
    error: String?,
    onAgree: (List<String>) -> Unit,
) {
    // Start nothing ticked.
    var picked by remember { mutableStateOf(setOf<String>()) }
    // The health-data line is only asked when "first" is among the needs.
    var healthAgreed by remember { mutableStateOf(false) }
    val showHealth = needs.contains("first")

    Page(stringResource(R.string.consent_title)) {
        Text(stringResource(R.string.consent_help))

        for (purpose in needs) {
            // Every purpose other than "upload" is labelled with the consent_first text.
            val label =
                if (purpose == "upload") R.string.consent_upload else R.string.consent_first
            // The whole row is the toggle target, so tapping the label also flips the box; its
            // test tag is built from the purpose, for example "consent_upload".
            Row(
                Tall
                    .toggleable(
                        value = picked.contains(purpose),
                        role = Role.Checkbox,
                        onValueChange = {
                            picked = if (it) picked + purpose else picked - purpose
                        },
                    )
                    .testTag("consent_" + purpose),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null change handler the checkbox only displays state, leaving the row's
                // toggleable as the single click handler.
                Checkbox(picked.contains(purpose), null)
                Text(stringResource(label), Modifier.padding(start = Space.x2))
            }
        }

        // Health data gets its own explicit line; when shown, it must be ticked to agree.
        if (showHealth) {
            Row(
                Tall
                    .toggleable(
                        value = healthAgreed,
                        role = Role.Checkbox,
                        onValueChange = { healthAgreed = it },
                    )
                    .testTag("consent_health"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(healthAgreed, null)
                Text(
                    stringResource(R.string.consent_health),
                    Modifier.padding(start = Space.x2),
                )
            }
        }

        Text(
            stringResource(R.string.consent_withdraw_note),
            style = MaterialTheme.typography.bodySmall,
        )
        // This note has the same condition as showHealth.
        if (needs.contains("first")) {
            Text(
                stringResource(R.string.consent_overseas),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("consent_overseas"),
            )
        }

        Message(error)
        Button(
            onClick = { onAgree(needs) },
            enabled =
                !busy &&
                    needs.isNotEmpty() &&
                    picked.containsAll(needs) &&
                    (healthAgreed || !showHealth),
            modifier = Tall.testTag("consent_agree"),
        ) {
            Text(stringResource(R.string.consent_agree))
        }
    }
}
