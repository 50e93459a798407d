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
internal fun Page(title: String, content: @Composable () -> Unit) {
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
    Page(stringResource(R.string.role_title)) {
        RoleScreenContent(note, error, busy, onPick, roles, remember { mutableStateOf<String?>(null) })
    }
}

/** The patient's slot members. */
data class MemberState(
    val childId: String,
    val name: String,
    val done: Boolean,
    val missedSlot: String?,
    val takenAt: java.time.Instant?,
    val value: String,
    val emptyCellReason: String?,
    val emptyCellByYou: Boolean,
)
