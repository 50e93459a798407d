package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.draft.GuardianRules
import app.welrerex.record.TapKeys

private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/** A chip's single press: toggles [x] in [picks], logging whether it becomes picked. */
internal fun pick(
    use: UsageSink,
    i: Int,
    picks: Set<String>,
    x: String,
    onPicks: (Set<String>) -> Unit,
) {
    // The flag is read before the toggle, so true means this press makes x picked.
    use.tap("feedback_pick", TapKeys.pick(i, x !in picks))
    onPicks(if (x in picks) picks - x else picks + x)
}

/**
 * Cuts typed text to otherMax characters; a negative otherMax makes take throw.
 */
internal fun keepOther(onOther: (String) -> Unit, otherMax: Int, it: String) {
    onOther(it.take(otherMax))
}

/** The canonical saved value: the checked picks in their fixed order, then whatever was
 *  typed in 'mine', all joined with the dot. */
fun pickText(options: List<String>, picks: Set<String>, other: String): String =
    (options.filter { it in picks } + listOfNotNull(other.trim().ifEmpty { null })).joinToString(" · ")

/** Share with guardians: [guardians] are the names offered as chips, the selected slot
 *  indices are passed to [onShare]. While [busy] the send is disabled. */
@Composable
fun ShareBox(
    busy: Boolean, guardians: List<String> = emptyList(),
    onShare: (audience: String, to: Set<Int>) -> Unit,
) {
    // A single guardian starts selected; with two or more nothing is preselected.
    // Remembered per guardian count so it resets when that changes.
    var to by remember(guardians.size) {
        mutableStateOf<Set<Int>>(if (guardians.size == 1) setOf(0) else emptySet())
    }
    val use = LocalUsage.current
    Text(stringResource(app.welrerex.R.string.share_title), style = MaterialTheme.typography.titleMedium)

    if (guardians.isNotEmpty()) {
        Text(
            keepAll(stringResource(app.welrerex.R.string.guard_to_q)),
            modifier = Modifier.testTag("guard_to_q"),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
        ) {
            // Logs the 1-based slot, "n1.on" for the first guardian, with on/off read before the
            // selection changes.
            guardians.forEachIndexed { i, name ->
                Chip(name, i in to, "guard_to_$i", onClick = {
                    val on = i !in to
                    use.tap("guard_to", "n${i + 1}." + if (on) "on" else "off")
                    to = GuardianRules.pickOne(to, i)
                })
            }
        }
    } else {
        // With no guardians, the error text shows instead of chips, and can stays false.
        Text(
            keepAll(stringResource(app.welrerex.R.string.guard_to_none)),
            modifier = Modifier.testTag("guard_to_none"),
            color = MaterialTheme.colorScheme.error,
        )
    }

    Text(
        keepAll(stringResource(app.welrerex.R.string.share_help)),
        modifier = Modifier.testTag("share_help"),
        style = MaterialTheme.typography.bodySmall,
    )

    val audience = "guardian"
    // Sending needs an idle state, at least one guardian, and at least one selected slot.
    val can = !busy && guardians.isNotEmpty() && to.isNotEmpty()
    // The go action checks can itself, so the voice target and the button follow the same rule.
    val go: () -> Unit = {
        if (can) {
            use.tap("share_go", audience)
            // The audience is always "guardian", and the set holds slot indices, not names.
            onShare(audience, to)
        }
    }
    VoiceTarget(stringResource(app.welrerex.R.string.share_go), can, go)
    Button(onClick = go, modifier = Tall.testTag("share_go"), enabled = can) {
        Text(stringResource(app.welrerex.R.string.share_go))
    }
}
