/*
 * Renders the journal answers as texts and one card per labelled item, then a list of failing
 * decimal values and a Next button. A card shows decimal fields when `fields` has parts for its
 * code and reports them through onValue; otherwise it shows one free-text field that reports
 * through onEdit. All shown text comes from the maps passed in, so callers must feed changes back
 * into values and edits for the fields to update. The Values.fieldError check decides both each
 * field's error look and whether Next is enabled.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import app.welrerex.R
import app.welrerex.draft.Draft
import app.welrerex.draft.FieldDef
import app.welrerex.draft.Values
import app.welrerex.record.VisitMemo

/**
 * Full width with at least Sizes.tall of height; used for the Next button.
 */
private val Tall = Modifier
    .fillMaxWidth()
    .heightIn(min = Sizes.tall)

/** The journal answer screen: one card per item, holding either one decimal field per part or a
 *  free-text field, the item's open question while it is unanswered, and the memos it rests on. */
@Composable
fun JournalScreen(
    draft: Draft,
    labels: Map<String, String>,
    fields: Map<String, List<FieldDef>>,
    values: Map<String, Map<String, String>>,
    edits: Map<String, String>,
    memos: List<VisitMemo>,
    onValue: (code: String, field: FieldDef, text: String) -> Unit,
    onEdit: (code: String, text: String) -> Unit,
    onNext: () -> Unit,
    footer: @Composable () -> Unit,
) {
    Text(stringResource(R.string.journal_help))

    // The count appears only when the draft lists removed entries, and the tag lets tests find it.
    if (draft.removed.isNotEmpty()) {
        Text(
            stringResource(R.string.journal_removed, draft.removed.size),
            modifier = Modifier.testTag("journal_removed"),
        )
    }

    // Cards follow the labels map, so a code in fields with no label gets no card, yet its bad
    // values still reach the flawed list below.
    labels.forEach { (code, label) ->
        val item = draft.items.find { it.item == code }
        // find takes the first match; with no ask for the code no question is shown.
        val ask = draft.asks.find { it.item == code }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(Space.x3),
                verticalArrangement = Arrangement.spacedBy(Space.x1h),
            ) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                val parts = fields[code]
                // For decimal items, answered means at least one non-blank value; a code missing
                // from values counts as unanswered, since all on an empty list is true. For free
                // text, any recorded edit counts, even an empty one.
                val unanswered = if (parts != null) values[code]?.values.orEmpty().all { it.isBlank() } else edits[code] == null
                if (ask != null && unanswered) Text(ask.question, modifier = Modifier.testTag("ask_$code"))
                if (parts != null) {
                    parts.forEach { field ->
                        val typed = values[code]?.get(field.key).orEmpty()
                        val bad = Values.fieldError(field, typed) != null
                        // The callback is remembered per onValue, code and field, so it is rebuilt
                        // only when one of them changes.
                        OutlinedTextField(
                            value = typed,
                            onValueChange = remember(onValue, code, field) { { v -> onValue(code, field, v) } },
                            label = { Text(field.label) },
                            supportingText = {
                                Text(stringResource(if (bad) R.string.value_bad else R.string.value_range, Values.rangeText(field)))
                            },
                            isError = bad,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth().testTag("value_${code}_${field.key}"),
                        )
                    }
                } else {
                    // With no edit yet, the item's stored text is shown; input is cut to 1000
                    // characters before onEdit, so a 1200-character paste passes 1000.
                    OutlinedTextField(
                        value = edits[code] ?: item?.text.orEmpty(),
                        onValueChange = remember(onEdit, code) { { v -> onEdit(code, v.take(1000)) } },
                        label = { Text(label) },
                        modifier = Modifier.fillMaxWidth().testTag("item_$code"),
                    )
                }
                // Ids with no matching memo are dropped, and memos keep the item's id order.
                item?.evidence_memo_ids?.mapNotNull { id -> memos.find { it.id == id } }?.forEach { memo ->
                    Text(
                        stringResource(R.string.journal_evidence, localTime(memo.occurredAt), memo.text),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    // Each entry reads "label · field label" and falls back to the code, so code "bp" with no
    // label gives "bp · " plus the field label.
    val flawed = fields.flatMap { (code, parts) ->
        parts.filter { Values.fieldError(it, values[code]?.get(it.key).orEmpty()) != null }
            .map { "${labels[code] ?: code} · ${it.label}" }
    }
    if (flawed.isNotEmpty()) {
        Text(
            stringResource(R.string.journal_fix_values, flawed.joinToString(", ")),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("journal_fix_values"),
        )
    }
    Button(
        // Any value that fails its check keeps Next disabled.
        onClick = onNext,
        enabled = flawed.isEmpty(),
        modifier = Tall.testTag("journal_next"),
    ) { Text(stringResource(R.string.next)) }
    // The footer comes after Next, whether or not Next is enabled.
    footer()
}
