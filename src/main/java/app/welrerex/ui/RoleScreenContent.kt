/*
 * Renders a single-choice role picker in Compose whose selection lives in a MutableState owned by
 * the caller. Each role row reads that state to show whether it is selected, and writes its role
 * into the state when tapped. The next button reads the same state and hands the chosen role to
 * onPick, and it stays disabled while busy or while no role is chosen.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.welrerex.R
import app.welrerex.draft.Roles

// Full-width modifier with the tall minimum height used for primary buttons.
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/**
 * Reading the value during composition makes the rows and button recompose whenever the selection
 * changes.
 */
private fun readRole(roleState: MutableState<String?>): String? = roleState.value

private fun writeRole(roleState: MutableState<String?>, value: String) {
    roleState.value = value
}

// Role picker: help text, optional note, a radio list of app roles and the next button.
@Composable
internal fun RoleScreenContent(
    note: String?,
    error: String?,
    busy: Boolean,
    onPick: (String) -> Unit,
    roles: Roles,
    roleState: MutableState<String?>
) {
    Text(stringResource(R.string.role_help))
    if (note != null) {
        Text(note, modifier = Modifier.testTag("role_note"))
    }
    // selectableGroup marks the rows as one radio group for accessibility, so only one reads as
    // selected at a time.
    Column(Modifier.selectableGroup()) {
        for (appRole in roles.appRoles) {
            // The whole row is the click target; the lambda is remembered per role, so each row
            // keeps the same handler across recompositions.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)
                    .selectable(
                        selected = readRole(roleState) == appRole,
                        role = Role.RadioButton,
                        onClick = remember(appRole) { { writeRole(roleState, appRole) } }
                    )
                    .testTag("role_$appRole"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so the radio only shows the state and taps go to the row's
                // selectable handler.
                RadioButton(selected = readRole(roleState) == appRole, onClick = null)
                Column(Modifier.padding(start = Space.x3, top = Space.x1h, bottom = Space.x1h)) {
                    Text(roles.label(appRole), style = MaterialTheme.typography.titleMedium)
                    // Only the role "client" gets the extra note line under its label.
                    if (appRole == "client") {
                        Text(
                            stringResource(R.string.role_client_note),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
    Message(error)
    Button(
        onClick = remember(onPick) {
            {
                // The role is read when the button is clicked rather than captured at composition,
                // so it is the latest selection.
                val picked = readRole(roleState)
                if (picked != null) {
                    onPick(picked)
                }
            }
        },
        modifier = Tall.testTag("role_next"),
        enabled = !busy && readRole(roleState) != null
    ) {
        // While busy, the label switches to the busy text and the button is disabled.
        Text(stringResource(if (busy) R.string.busy else R.string.role_next))
    }
}
