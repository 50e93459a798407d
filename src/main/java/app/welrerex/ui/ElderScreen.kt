/*
 * Builds the elder list page and the open-source licenses page with Compose. ElderScreen picks the
 * page title from the client flag and hands every argument unchanged to ElderScreenBody. That body
 * lays out, top to bottom, the resume button, review cards, one button per elder, the error
 * message and the optional actions. Each optional action appears only when its callback is
 * non-null, and busy disables every button except the license link. LicensesScreen shows a back
 * button, then either an unreadable notice or one line per license entry.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.record.ElderItem
import app.welrerex.record.OssFile
import app.welrerex.record.OssNotices
import app.welrerex.record.ReviewItem

/**
 * Full width with a minimum height of Sizes.tall, shared by the resume, elder and setup buttons.
 */
private val Tall: Modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/**
 * Page content of ElderScreen: the resume button for queued memos, review
 * notices, the profile list and the optional setup, delete and license actions.
 */
@Composable
private fun ElderScreenBody(
    resumeMemos: Int,
    busy: Boolean,
    onResume: () -> Unit,
    reviews: List<ReviewItem>,
    elders: List<ElderItem>,
    client: Boolean,
    onPick: (String) -> Unit,
    error: String?,
    onSetup: (() -> Unit)?,
    extra: @Composable () -> Unit,
    onDeleteRecords: (() -> Unit)?,
    onLicenses: (() -> Unit)?,
) {
    // The button is hidden for zero or negative counts; a count of 3 is passed as the format
    // argument of elders_resume.
    if (resumeMemos > 0) {
        Button(
            onClick = onResume,
            enabled = !busy,
            modifier = Tall.testTag("elders_resume"),
        ) { Text(stringResource(R.string.elders_resume, resumeMemos)) }
    }
    // Review notices from the center come before the profile list.
    for (r in reviews) Card(Modifier.fillMaxWidth().testTag("review_" + r.id)) {
        Column(Modifier.padding(Space.x3)) {
            Text(stringResource(R.string.review_from_center), style = MaterialTheme.typography.titleSmall)
            Text(r.message)
        }
    }
    // The empty text depends on client, the same flag that picks the page title in ElderScreen.
    if (elders.isEmpty()) {
        Text(stringResource(ClientText.eldersEmpty(client)), modifier = Modifier.testTag("elders_empty"))
    }
    for (e in elders) {
        // The label is the alias alone when birth_year is null, otherwise the alias, a middle dot
        // and the elder_birth string for that year; the remembered click lambda is keyed on onPick
        // and e, so it is rebuilt only when either changes.
        OutlinedButton(
            onClick = remember(onPick, e) { { onPick(e.id) } },
            enabled = !busy,
            modifier = Tall.testTag("elder_" + e.id),
        ) { Text(e.alias + (e.birth_year?.let { " · " + stringResource(R.string.elder_birth, it) }.orEmpty())) }
    }
    Message(error)
    // ElderScreen defaults onSetup, onDeleteRecords and onLicenses to null, so callers that pass
    // nothing get none of these buttons.
    if (onSetup != null) OutlinedButton(
        onClick = onSetup,
        enabled = !busy,
        modifier = Tall.testTag("setup_change"),
    ) { Text(stringResource(R.string.setup_change)) }
    extra()
    // The delete and license buttons use Sizes.touch as their minimum height rather than Tall.
    if (onDeleteRecords != null) {
        TextButton(
            onClick = onDeleteRecords,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch).testTag("my_records_delete"),
        ) { Text(stringResource(R.string.my_records_delete_entry)) }
    }
    // No enabled flag is set here, so the license link stays usable while busy.
    if (onLicenses != null) TextButton(
        onClick = onLicenses,
        modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch).testTag("open_licenses"),
    ) { Text(stringResource(R.string.open_licenses)) }
}

/**
 * In-app open-source license list; shows a notice instead when the license
 * file could not be read.
 */
@Composable
fun LicensesScreen(file: OssFile?, onBack: () -> Unit) = Page(stringResource(R.string.licenses_title)) {
    TextButton(onClick = onBack, modifier = Modifier.heightIn(min = Sizes.touch).testTag("licenses_back")) {
        Text(stringResource(R.string.nav_back))
    }
    if (file == null) {
        Text(stringResource(R.string.licenses_unreadable), modifier = Modifier.testTag("licenses_unreadable"))
    } else {
        // The shown count comes from file.count, not from the size of file.items.
        Text(stringResource(R.string.licenses_help, file.count), modifier = Modifier.testTag("licenses_count"))
        // Each entry is tagged with "lic_" plus its lib, so two entries with the same lib share a
        // test tag.
        for (i in file.items) Text(OssNotices.line(i), style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("lic_" + i.lib))
    }
}

/** The elder list page around [ElderScreenBody]; [onPick] gets the picked elder's id. */
@Composable
fun ElderScreen(
    resumeMemos: Int,
    busy: Boolean,
    onResume: () -> Unit,
    reviews: List<ReviewItem>,
    elders: List<ElderItem>,
    client: Boolean,
    onPick: (String) -> Unit,
    error: String?,
    onSetup: (() -> Unit)? = null,
    extra: @Composable () -> Unit = {},
    onDeleteRecords: (() -> Unit)? = null,
    onLicenses: (() -> Unit)? = null,
) = Page(stringResource(if (client) R.string.elders_title_client else R.string.elders_title)) {
    ElderScreenBody(resumeMemos, busy, onResume, reviews, elders, client, onPick, error, onSetup, extra, onDeleteRecords, onLicenses)
}
