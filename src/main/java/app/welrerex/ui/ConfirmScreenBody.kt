package app.welrerex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import app.welrerex.R
import app.welrerex.draft.SummaryLine
import app.welrerex.record.StatusChange

/** Runs the pending tap block if there is one, otherwise jumps to the summary line's key. */
private fun confirmScreenJump(block: TapBlock?, onJump: (String) -> Unit, l: SummaryLine) {
    if (block != null) block.hit(null, null, null) else onJump(l.key)
}

private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

private fun flagLabel(c: StatusChange) = when (c) {
    StatusChange.SAME -> R.string.flag_same
    StatusChange.BETTER -> R.string.flag_better
    StatusChange.WORSE -> R.string.flag_worse
    StatusChange.OTHER -> R.string.flag_other
}

/**
 * The confirm page's content. Before sending: the summary (a line jumps to its item), the missing
 * note, the change flag with its free text for OTHER, the block message, edit and send. After
 * sending: the sent note, what still waits or is held in the queue, a message (the feedback's answer), the
 * after-sent slot and done.
 * Spoken status and confirm go through the voice commands, so no voice targets are put here.
 */
@Composable
internal fun ConfirmScreenBody(
    summary: List<SummaryLine>,
    onJump: ((String) -> Unit)?,
    missing: Boolean,
    sent: Boolean,
    client: Boolean,
    flag: StatusChange?,
    block: TapBlock?,
    onOther: (String) -> Unit,
    other: String,
    blocked: String?,
    queuedHere: Boolean,
    pending: Int,
    held: Int,
    afterSent: @Composable () -> Unit,
    doneHidden: Boolean,
    onDone: () -> Unit,
    onEdit: (() -> Unit)?,
    busy: Boolean,
    onConfirm: () -> Unit,
    footer: @Composable () -> Unit,
    onFlag: (StatusChange) -> Unit,
) {
    if (!sent) {
        for (l in summary) Text(
            "${l.label}: ${l.text}",
            modifier = (if (onJump != null) Modifier.clickable { confirmScreenJump(block, onJump, l) } else Modifier)
                .fillMaxWidth().heightIn(min = Sizes.touch).testTag("summary_" + l.key),
            color = if (l.missing) MaterialTheme.colorScheme.error else Color.Unspecified,
        )
        if (missing) Text(stringResource(R.string.confirm_missing), Modifier.testTag("confirm_missing"), MaterialTheme.colorScheme.error)
        Text(stringResource(ClientText.flagQuestion(client)))
        Row(horizontalArrangement = Arrangement.spacedBy(Space.x2)) {
            for (c in StatusChange.entries) Chip(stringResource(flagLabel(c)), flag == c, "flag_" + c.name.lowercase(), enabled = !busy, voice = false) { onFlag(c) }
        }
        if (flag == StatusChange.OTHER) OutlinedTextField(
            other,
            { onOther(it.take(STATUS_OTHER_MAX)) },
            Modifier.fillMaxWidth().testTag("flag_other_text"),
            readOnly = block != null,
            label = { Text(stringResource(R.string.flag_other_hint)) },
            interactionSource = blockPress("tap", "flag_other", "text") { onOther(it.take(STATUS_OTHER_MAX)) },
        )
        Message(blocked)
        if (onEdit != null) OutlinedButton(onEdit, Tall.testTag("confirm_edit"), enabled = !busy) {
            Text(stringResource(R.string.confirm_edit))
        }
        Button(onConfirm, Tall.testTag("confirm_send"), enabled = !busy) {
            Text(stringResource(if (busy) R.string.busy else R.string.confirm_button))
        }
    } else {
        Text(
            stringResource(ClientText.sent(client)),
            Modifier.testTag("confirm_sent").semantics { liveRegion = LiveRegionMode.Polite },
        )
        if (queuedHere) Text(stringResource(R.string.confirm_waiting, pending), Modifier.testTag("confirm_waiting"))
        if (held > 0) Text(stringResource(R.string.confirm_held, held), Modifier.testTag("confirm_held"))
        Message(blocked)
        afterSent()
        if (!doneHidden) Button(onDone, Tall.testTag("confirm_done")) { Text(stringResource(R.string.confirm_done)) }
    }
    footer()
}
