/*
 * Shows a setup page where the user edits a work pick from the book's word list, holding the edit
 * in local state that starts from the saved pick. The voice target and the Done button both run
 * the same finish step, which logs a tap and returns the new pick, or null if it equals the saved
 * one. An optional outlined button runs a separate wake callback.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.WorkPick

private val TallS = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable
fun SetupWorkScreen(
  book: ChoiceBook,
  saved: WorkPick,
  onDone: (WorkPick?) -> Unit,
  wakeName: String = "",
  onWake: (() -> Unit)? = null,
  wakeEnabled: Boolean = true,
  message: String? = null,
) {
  // The remember call has no keys, so the edit survives recomposition, and a later change to saved
  // does not reset it.
  var pick by remember { mutableStateOf(saved) }
  val tracker = LocalUsage.current
  val finish = {
    tap(tracker, "setup_done", "work")
    // null tells the caller nothing changed
    onDone(pick.takeIf { it != saved })
  }
  SetupPage(stringResource(R.string.setup_work), "setup_work", message) {
    WorkPicker(book.words, pick, { pick = it })
    // Finishing is allowed when nothing changed or the pick is answered, so an unchanged but
    // unanswered pick still finishes and returns null.
    VoiceTarget(stringResource(R.string.wake_done), enabled = pick == saved || pick.answered, onClick = finish)
    Button(
      onClick = finish,
      modifier = TallS.testTag("setup_done"),
      enabled = pick == saved || pick.answered,
    ) { Text(stringResource(R.string.wake_done)) }
    // Passing no onWake hides this button entirely.
    if (onWake != null)
      OutlinedButton(
        onClick = onWake,
        modifier = TallS.testTag("setup_wake"),
        enabled = wakeEnabled,
      ) { Text(stringResource(R.string.wake_open, wakeName)) }
  }
}
