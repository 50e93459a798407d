/*
 * Builds Compose screens shown when a test has ended or an update is required, a feedback dialog
 * around FeedbackForm, and two room-entry tap handlers. The composables hold no state of their own
 * and hand user actions to caller-supplied callbacks. Each tap handler records a usage tap first,
 * then reads the current input states and forwards them to onEnter.
 */
package app.welrerex.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R

/**
 * Shared by the update button so it spans the width and is at least Sizes.tall high.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable
fun TestEndedScreen() = Page(stringResource(R.string.test_ended_title)) {
    // Body copy is drawn at 74% opacity of onSurface.
    Text(stringResource(R.string.test_ended_copy), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.74f))
}

@Composable
fun UpdateRequiredScreen(onUpdate: () -> Unit) = Page(stringResource(R.string.update_required_title)) {
    Text(stringResource(R.string.update_required_body))
    // The test tag lets UI tests find this button.
    Button(onClick = onUpdate, modifier = Tall.testTag("update_now")) {
        Text(stringResource(R.string.update_required_action))
    }
}

/**
 * The confirm slot is empty, so sending and dismissing come from FeedbackForm's own controls; the
 * form scrolls when taller than the dialog.
 */
@Composable
fun FeedbackDialog(
    options: List<String>,
    onSend: (String, Int) -> Unit,
    onDismiss: () -> Unit,
    onDictate: (((String) -> Unit) -> Unit)? = null
) =
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {},
        title = { Text(stringResource(R.string.feedback_title)) },
        text = { FeedbackForm(options, onSend, onDismiss, onDictate, Modifier.verticalScroll(rememberScrollState())) })

// Tap handler for entering the room as a new member.
internal fun roomNewTap(use: UsageSink, onEnter: (String, String, String, Boolean, Boolean) -> Unit, roomCode: String, phoneInput: MutableState<String>, nameInput: MutableState<String>, consentInput: MutableState<Boolean>) {
    use.tap("room_new")
    // The fourth argument is false here and true in roomReturnTap, so onEnter can tell the two
    // paths apart.
    onEnter(roomCode, phoneInput.value, RoomName.norm(nameInput.value), false, consentInput.value)
}

// Tap handler for returning to the room; consent is not asked again.
internal fun roomReturnTap(use: UsageSink, onEnter: (String, String, String, Boolean, Boolean) -> Unit, roomCode: String, phoneInput: MutableState<String>, nameInput: MutableState<String>) {
    use.tap("room_return")
    // The name is normalized the same way as for new members.
    onEnter(roomCode, phoneInput.value, RoomName.norm(nameInput.value), true, false)
}
