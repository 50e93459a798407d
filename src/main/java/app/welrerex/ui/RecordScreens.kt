package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.welrerex.R
import app.welrerex.draft.Roles

/** The maximum length of a free-text "other" status. */
const val STATUS_OTHER_MAX = 300

/**
 * Shared by the main action buttons: full width, and at least Sizes.tall high.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/**
 * Scaffolding every screen shares: one vertical scroll under a heading.
 */
@Composable
private fun Page(title: String, content: @Composable () -> Unit) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .verticalScroll(rememberSaidScroll()).padding(Space.x5),
        verticalArrangement = Arrangement.spacedBy(Space.x3h),
    ) {
        // The heading sits inside the scrolling column, so it scrolls away with the content.
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

/**
 * A screen's inline message line, shown in the error colour and announced
 * politely as a live region.
 */
@Composable
fun Message(text: String?) {
    // A null message renders nothing at all, so no empty live region is announced.
    if (text != null) {
        Text(
            text,
            modifier =
                Modifier.testTag("message").semantics(mergeDescendants = false) {
                    // Polite announcements wait for current speech to finish rather than
                    // interrupting it.
                    liveRegion = LiveRegionMode.Polite
                },
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Entering an invite code by hand.
 */
@Composable
fun InviteScreen(
    busy: Boolean,
    error: String?,
    onEnter: (String) -> Unit,
) {
    var code by remember { mutableStateOf("") }
    Page(stringResource(R.string.invite_title)) {
        Text(stringResource(R.string.invite_help))
        OutlinedTextField(
            value = code,
            // Uppercase, letters and digits only, at most 12 characters.
            onValueChange = { code = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(12) },
            modifier = Modifier.fillMaxWidth().testTag("invite_code"),
            label = { Text(stringResource(R.string.invite_code)) },
            singleLine = true,
        )
        Message(error)
        // The field never holds more than 12 characters, so the button enables only for 6 to 12.
        // For example, typing "ab-12c" is kept as "AB12C", which has 5 characters, so the button
        // stays disabled.
        val enabled = !busy && code.length >= 6
        Button(
            onClick = { onEnter(code) },
            modifier = Tall.testTag("invite_enter"),
            enabled = enabled,
        ) { Text(stringResource(if (busy) R.string.busy else R.string.invite_enter)) }
    }
}

/**
 * What a confirmed code grants: the parent can interact, or only watch.
 * The choice is the parent's to make.
 */
@Composable
fun RoleScreen(
    roles: Roles,
    busy: Boolean,
    error: String?,
    note: String? = null,
    onPick: (String) -> Unit,
) {
    // Starts as null so that confirming stays disabled until the parent taps one of the two
    // choices.
    var role by remember { mutableStateOf<app.welrerex.draft.Role?>(null) }
    Page(stringResource(R.string.role_title)) {
        // One line per transport. A transport counts as interactive only if it appears in
        // roles.interactiveVia.
        app.welrerex.draft.Supports.RolesPerTransport.forEach { transport ->
            val allowed = transport in roles.interactiveVia
            val label =
                if (transport == app.welrerex.draft.Transport.Mailbox) {
                    "relay continues on its own"
                } else {
                    transport.name.lowercase()
                }
            Text(
                "via $label: " +
                    if (allowed) "log, edit, retract" else "watch only",
            )
        }
        Text(stringResource(R.string.role_choose))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(Space.x3)) {
            Button(
                onClick = { role = app.welrerex.draft.Role.Interactive },
                enabled = !busy,
                modifier = Modifier.weight(1f).testTag(Tag.ROLE_PICK),
            ) {
                Text(stringResource(R.string.role_interactive))
            }
            Button(
                onClick = { role = app.welrerex.draft.Role.ReceiveOnly },
                enabled = !busy,
                modifier = Modifier.weight(1f).testTag(Tag.ROLE_PICK),
            ) {
                Text(stringResource(R.string.role_watch))
            }
        }
        // With no role picked yet, this falls to the watch-only explanation.
        Text(
            stringResource(if (role == app.welrerex.draft.Role.Interactive) R.string.role_interactive_explain else R.string.role_watch_explain),
        )
        note?.let {
            Text(
                it,
                modifier = Modifier.testTag(Tag.ROLE_NOTE),
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Message(error)
        OutlinedButton(
            onClick = { role?.let { onPick(it.name) } },
            enabled = !busy && role != null,
            modifier = Tall,
        ) { Text(stringResource(if (busy) R.string.busy else R.string.confirm)) }
    }
}

val app.welrerex.said.PatientStore.slotGroupsView: List<SlotGroup> get() =
    slotGroups

/** The patient's slot members. */
data class MemberState(
    val childId: String,
    val name: String,
    val done: Boolean,
    val missedSlot: String?,
    val takenAt: java.time.Instant?,
    val actor: RecordActor,
    val value: String,
    val emptyCellReason: String?,
    val emptyCellByYou: Boolean,
)
