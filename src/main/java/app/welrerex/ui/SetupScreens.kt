/*
 * Builds setup screens in Compose. SetupPage lays out a scrolling, padded column with an optional
 * headline, a message and the caller's content. ClockRow draws one time-of-day row of am/pm, hour
 * and minute dropdowns. Each dropdown choice goes to a private pick function, which logs a usage
 * tap for the row's side and then passes onChange a copy of the current ClockPick with only that
 * field replaced. The shown pickers read their selection from value, so the caller must pass the
 * updated ClockPick back in.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.Choices
import app.welrerex.draft.ClockPick
import app.welrerex.draft.Words
import app.welrerex.record.TapKeys

private val TallS = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable
internal fun SetupPage(
    title: String?,
    screenTag: String,
    message: String? = null,
    body: @Composable () -> Unit,
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // scrolls with it. The screen tag covers the whole column.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberSaidScroll())
            .padding(Space.x5)
            .testTag(screenTag),
        verticalArrangement = Arrangement.spacedBy(Space.x3h),
        horizontalAlignment = Alignment.Start,
    ) {
        if (title != null) {
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("setup_title"))
        }
        Message(message)
        body()
    }
}

/**
 * One clock line: optional lead text, then the am/pm, hour and minute pickers,
 * followed by the trailing label.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ClockRow(
    title: String?, label: String, words: Words, value: ClockPick,
    tag: String, enabled: Boolean, onChange: (ClockPick) -> Unit,
) {
    // The usage sink is read here during composition and passed on to the pick handlers, because
    // those are plain functions.
    val use = LocalUsage.current
    // Rows tagged "..._to" edit the end time, all others the start time.
    val key = if (tag.endsWith("_to")) "to" else "from"
    // The same two strings serve as the list items and as the shown value, so the current half
    // displays with the same text as its item.
    val am = stringResource(R.string.work_am)
    val pm = stringResource(R.string.work_pm)
    // Every item tag is built from the row tag, for example "work_from" with hour 7 gives
    // "work_from_h7". A null field in value leaves that dropdown's value null.
    FlowRow(
        Modifier.fillMaxWidth().testTag("${tag}_row"),
        horizontalArrangement = Arrangement.spacedBy(Space.x1h),
        verticalArrangement = Arrangement.spacedBy(Space.x1h),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        if (title != null) Text(title, style = MaterialTheme.typography.titleMedium)
        // am/pm half
        Drop(
            value = value.pm?.let { if (it) pm else am },
            tag = "${tag}_half", enabled = enabled,
            items = listOf(am to "${tag}_am", pm to "${tag}_pm"),
        ) { f -> pmPick(use, key, onChange, value, f) }
        // hour
        Drop(
            value = value.hour?.toString(), tag = "${tag}_hour", enabled = enabled,
            items = ClockPick.HOURS_FROM_6.map { Choices.hourText(words, it) to "${tag}_h$it" },
        ) { f -> hourPick(use, key, onChange, value, f) }
        Text(stringResource(R.string.work_unit_hour), style = MaterialTheme.typography.titleMedium)
        // minute
        Drop(
            value = value.minute?.let { "%02d".format(it) }, tag = "${tag}_min", enabled = enabled,
            items = ClockPick.MINUTES.map { m -> stringResource(R.string.work_minute, m) to "${tag}_m$m" },
        ) { f -> minutePick(use, key, onChange, value, f) }
        Text(stringResource(R.string.work_unit_minute), style = MaterialTheme.typography.titleMedium)
        Text(label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("${tag}_label"))
    }
}

// The drops' picks: the item index gives am/pm (0 am, 1 pm), the hour in HOURS_FROM_6 order or
// the minute in MINUTES; each is logged as a work_pick tap on the side key ("from" or "to").
private fun pmPick(use: UsageSink, key: String, onChange: (ClockPick) -> Unit, value: ClockPick, index: Int) {
    // Only index 1 counts as pm; any other index is logged and stored as am.
    use.tap(TapKeys.WORK_PICK, TapKeys.half(key, index == 1))
    // copy keeps the hour and minute as they were.
    onChange(value.copy(pm = index == 1))
}

private fun hourPick(use: UsageSink, key: String, onChange: (ClockPick) -> Unit, value: ClockPick, index: Int) {
    // The index must follow the item order ClockRow built from HOURS_FROM_6, since both read the
    // same list.
    val h = ClockPick.HOURS_FROM_6[index]
    use.tap(TapKeys.WORK_PICK, TapKeys.hour(key, h))
    onChange(value.copy(hour = h))
}

private fun minutePick(use: UsageSink, key: String, onChange: (ClockPick) -> Unit, value: ClockPick, index: Int) {
    val m = ClockPick.MINUTES[index]
    // The tap is logged before onChange, the same order the other two handlers use.
    use.tap(TapKeys.WORK_PICK, TapKeys.minute(key, m))
    onChange(value.copy(minute = m))
}
