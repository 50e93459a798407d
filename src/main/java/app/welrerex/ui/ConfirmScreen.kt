package app.welrerex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.FieldDef
import app.welrerex.draft.SummaryLine
import app.welrerex.record.StatusChange

/**
 * onValue always receives the cleaned text, never the raw input.
 */
private fun journalValueChanged(
    onValue: (String, String, String) -> Unit,
    key: String,
    f: FieldDef,
    v: String
) = onValue(key, f.key, decimalInput(v))

/** Cleans typed text toward a non-negative decimal: commas become points, only digits and
 * points are kept, only the first point stays, and the result is cut to six characters. */
fun decimalInput(v: String): String {
    // Commas are turned into points before filtering; otherwise the filter would drop them.
    val dotted = v.replace(',', '.')
    var cleaned = dotted.filter { it.isDigit() || it == '.' }
    val first = cleaned.indexOf('.')
    if (first >= 0) {
        // Later points are removed but the digits after them are kept, so "1.2.3" becomes "1.23".
        cleaned = cleaned.substring(0, first + 1) +
            cleaned.substring(first + 1).replace(".", "")
    }
    // The point counts toward the six characters, so "1234,5678" becomes "1234.5". Empty input
    // stays empty.
    return cleaned.take(6)
}

@Composable
fun ConfirmScreen(
    flag: StatusChange?,
    blocked: String?,
    pending: Int,
    sent: Boolean,
    onFlag: (StatusChange) -> Unit,
    onConfirm: () -> Unit,
    onDone: () -> Unit,
    afterSent: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    busy: Boolean = false,
    onEdit: (() -> Unit)? = null,
    held: Int = 0,
    queuedHere: Boolean = pending > 0,
    summary: List<SummaryLine> = emptyList(),
    onJump: ((String) -> Unit)? = null,
    other: String = "",
    onOther: (String) -> Unit = {},
    doneHidden: Boolean = false,
    client: Boolean = false
) {
    // True when any summary line still lacks its value.
    val missing = summary.any { it.missing }
    val block = LocalTapBlock.current
    Page(stringResource(R.string.confirm_title)) {
        ConfirmScreenBody(summary, onJump, missing, sent, client, flag, block, onOther, other, blocked, queuedHere, pending, held, afterSent, doneHidden, onDone, onEdit, busy, onConfirm, footer, onFlag)
    }
}
