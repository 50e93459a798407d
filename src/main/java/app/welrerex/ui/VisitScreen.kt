package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.welrerex.R
import app.welrerex.draft.InputMode
import app.welrerex.draft.Practice
import app.welrerex.record.VisitMemo

/**
 * Shared full-width modifier with a minimum height for the main buttons.
 */
private val Tall = Modifier
  .fillMaxWidth()
  .heightIn(min = Sizes.tall)

/**
 * Content of the visit screen: input mode and mic controls, the practice round,
 * the typed memo field, the memo list and the draft action.
 */
@Composable
private fun visitScreenBody(
  top: @Composable () -> Unit,
  inputOn: Boolean,
  input: String?,
  voiceOnly: Boolean,
  listening: Boolean,
  talking: Boolean,
  quietLeft: Int,
  sttAvailable: Boolean,
  practice: PracticeUi?,
  message: String?,
  memos: List<VisitMemo>,
  blocked: TapBlock?,
  typed: MutableState<String>,
  onInput: (String) -> Unit,
  onMic: () -> Unit,
  onType: (String) -> Unit,
  onDraft: () -> Unit,
) {
  top()
  // The practice note sits right under the top slot.
  Text(
    stringResource(R.string.practice_name_note),
    modifier = Modifier.testTag("practice_name_note"),
    style = MaterialTheme.typography.bodySmall,
  )
  if (inputOn) {
    // Input buttons count as typing only when neither listening nor talking is active.
    val typing = !listening && !talking
    InputButtons(input, typing, voiceOnly) { key -> onInput(key) }
    // The mic shows only when the input mode allows voice and speech recognition is
    // available; its label flips to stop while talking.
    if (InputMode.micOn(input) && sttAvailable) {
      val mic = stringResource(if (talking) R.string.visit_talk_stop else R.string.visit_mic)
      // The voice target and the button share one label and one enabled rule, so both are disabled
      // while listening.
      VoiceTarget(mic, enabled = !listening, onMic)
      Button(onMic, enabled = !listening, modifier = Tall.testTag("visit_mic")) { Text(mic) }
      if (talking) {
        Text(
          keepAll(stringResource(R.string.visit_talking, quietLeft)),
          modifier = Modifier.testTag("visit_talking").semantics { liveRegion = LiveRegionMode.Polite },
        )
      }
    }
    // Practice round: the prompt while it runs, the result (and help when low) once done.
    practice?.let { pu ->
      if (pu.state.done) {
        Text(
          keepAll(
            stringResource(R.string.practice_result, pu.state.n, pu.state.known, pu.state.percent),
          ),
          modifier = Modifier.testTag("practice_result").semantics { liveRegion = LiveRegionMode.Polite },
          style = MaterialTheme.typography.titleMedium,
        )
        if (pu.state.low) {
          Text(
            keepAll(stringResource(R.string.practice_help)),
            modifier = Modifier.testTag("practice_help"),
            color = MaterialTheme.colorScheme.error,
          )
        }
      } else {
        Text(
          keepAll(stringResource(R.string.practice_ask, Practice.NEED, pu.state.n)),
          modifier = Modifier.testTag("practice_ask"),
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.primary,
        )
      }
    }
    // Listening is shown as a visible line.
    if (listening) Text(stringResource(R.string.visit_listening), modifier = Modifier.testTag("visit_listening"))
    // Without speech recognition the mic is replaced by a notice; typing stays available.
    if (!sttAvailable && InputMode.micOn(input)) Text(stringResource(R.string.visit_no_stt))
  } else if (sttAvailable) {
    // Input modes off: only the mic button.
    Button(onMic, enabled = !listening, modifier = Tall.testTag("visit_mic")) {
      // With input modes off, the label follows listening rather than talking.
      Text(stringResource(if (listening) R.string.visit_listening else R.string.visit_mic))
    }
  } else {
    Text(stringResource(R.string.visit_no_stt))
  }

  // Typing is always available; the field is read-only while a tap block is active.
  OutlinedTextField(
    typed.value,
    onValueChange = { typed.value = it.take(500) },
    modifier = Modifier.fillMaxWidth().testTag("visit_text"),
    readOnly = blocked != null,
    label = { Text(stringResource(R.string.visit_text)) },
    interactionSource = blockPress("tap", "memo_typed", null),
  )
  // The button stays enabled during a tap block even with empty text. Otherwise it needs non-blank
  // text and, when input modes are on, a chosen input.
  OutlinedButton(
    {
      // The callback reads the text before the field is cleared, so it receives what was typed.
      onType(typed.value)
      typed.value = ""
    },
    enabled =
      blocked != null || (typed.value.isNotBlank() && (!inputOn || input != null)),
    modifier = Tall.testTag("visit_add"),
  ) {
    Text(stringResource(R.string.visit_add_typed))
  }

  Message(message)

  Text(stringResource(R.string.visit_memos, memos.size), style = MaterialTheme.typography.titleMedium)
  for (m in memos) {
    Card(Modifier.fillMaxWidth()) {
      Column(
        Modifier.padding(Space.x3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Any source other than "voice" is labelled as typed.
        val origin =
          stringResource(if (m.source == "voice") R.string.source_voice else R.string.source_typed)
        Text("${localTime(m.occurredAt)} · $origin", style = MaterialTheme.typography.bodySmall)
        Text(m.text)
        // A memo can carry a review hint: "broadcast" or a gap.
        m.hint?.let { hint ->
          Text(
            stringResource(if (hint == "broadcast") R.string.hint_broadcast else R.string.hint_gap),
            modifier = Modifier.testTag("memo_hint"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.tertiary,
          )
        }
      }
    }
  }
  // While the input mode still needs a pick, drafting shows a note instead of proceeding.
  val needsPick = inputOn && InputMode.needsPick(input)
  // Once set, this flag stays true for the life of the composition. The note hides when a pick is
  // made, but reappears without a new tap if a pick is needed again.
  val needNote = remember { mutableStateOf(false) }
  // Both the voice target and the button use this one action, so neither way of drafting skips the
  // input-pick check.
  val draft = {
    if (needsPick) needNote.value = true else onDraft()
  }
  // The note needs both a pending pick and a prior draft attempt, so it never shows before the
  // user tries to draft.
  if (needsPick && needNote.value) {
    Text(
      stringResource(R.string.input_pick_first),
      modifier = Modifier.testTag("input_need"),
      color = MaterialTheme.colorScheme.error,
    )
  }
  // Drafting is disabled until at least one memo exists.
  VoiceTarget(stringResource(R.string.visit_draft), enabled = memos.isNotEmpty(), draft)
  Button(draft, enabled = memos.isNotEmpty(), modifier = Tall.testTag("visit_draft")) {
    Text(stringResource(R.string.visit_draft))
  }
}

/** The visit page around [visitScreenBody]; the typed text lives here. */
@Composable
fun VisitScreen(
  inputOn: Boolean,
  input: String?,
  voiceOnly: Boolean,
  listening: Boolean,
  talking: Boolean,
  quietLeft: Int,
  sttAvailable: Boolean,
  practice: PracticeUi?,
  message: String?,
  memos: List<VisitMemo>,
  onInput: (String) -> Unit,
  onMic: () -> Unit,
  onType: (String) -> Unit,
  onDraft: () -> Unit,
  top: @Composable () -> Unit = {},
  blocked: TapBlock? = LocalTapBlock.current,
) {
  val typed = remember { mutableStateOf("") }
  Page(stringResource(R.string.visit_title)) {
    visitScreenBody(top, inputOn, input, voiceOnly, listening, talking, quietLeft, sttAvailable, practice, message, memos, blocked, typed, onInput, onMic, onType, onDraft)
  }
}
