/*
 * Two Compose setup screens collect a person choice with optional free text, and an age and sex
 * pair. Each keeps its selections in remembered MutableState, seeded from saved values only when
 * WriterRules accepts them. Chip taps are logged through tap with LocalUsage and then write to
 * that state. A voice target and a button both check the selection with WriterRules and report it
 * through onDone. The small accessors at the end of the file wrap those state reads and writes.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.draft.WriterBook
import app.welrerex.draft.WriterRules
import app.welrerex.record.TapKeys

/**
 * This modifier is shared by both confirm buttons: full width, with a minimum height of
 * Sizes.tall.
 */
private val TallS = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Composable fun SetupWhoScreen(book: WriterBook, savedWho: String?, savedOther: String?, onDone: (String, String) -> Unit, message: String? = null) {
    // A saved key that whoOk rejects starts as null, so no chip is highlighted and ok stays false
    // until a chip is tapped.
    val who = remember { mutableStateOf(savedWho?.takeIf { WriterRules.whoOk(book, it) }) }
    // The saved free text is restored as it is; only the confirm path cleans it.
    val other = remember { mutableStateOf(savedOther) }
    val use = LocalUsage.current
    SetupPage(title = null, screenTag = "setup_who", message = message) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
            // The family and friend rows write to the same state, so only one chip across both
            // rows is highlighted. Picking a friend chip clears a chosen family chip.
            book.family.forEach { item ->
                Chip(item.label, whoSelection(who) == item.key, "who_${item.key}",
                    onClick = remember(use, item) { { tap(use, "who_pick", TapKeys.who(item.key)); setWhoSelection(who, item.key) } })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
            book.friend.forEach { item ->
                Chip(item.label, whoSelection(who) == item.key, "who_${item.key}",
                    onClick = remember(use, item) { { tap(use, "who_pick", TapKeys.who(item.key)); setWhoSelection(who, item.key) } })
            }
        }
        OutlinedTextField(otherText(other) ?: "", { other.value = it }, modifier = Modifier.fillMaxWidth().testTag("who_other_text"), label = { Text(stringResource(app.welrerex.R.string.who_other_hint)) })
        // ok is recomputed on each recomposition from the current state, and it keys both
        // remembered handlers. The handlers are rebuilt whenever validity flips.
        val ok = WriterRules.whoDone(book, whoSelection(who), otherText(other))
        val wakeDone = stringResource(app.welrerex.R.string.wake_done)
        // Only a complete choice is handed on; the free text is cleaned first.
        val confirm = remember<() -> Unit>(use, ok, onDone) { { tap(use, "setup_done", "who"); whoSelection(who)?.takeIf { WriterRules.whoDone(book, it, otherText(other)) }?.let { onDone(it, WriterRules.cleanOther(otherText(other))) } } }
        // The button's handler checks whoDone again with the state read at tap time, instead of
        // relying only on enabled.
        VoiceTarget(wakeDone, ok, confirm); Button(onClick = remember<() -> Unit>(use, ok, onDone) { { tap(use, "setup_done", "who"); whoSelection(who)?.takeIf { WriterRules.whoDone(book, it, otherText(other)) }?.let { onDone(it, WriterRules.cleanOther(otherText(other))) } } }, modifier = TallS.testTag("setup_done"), enabled = ok) { Text(stringResource(app.welrerex.R.string.wake_done)) }
    }
}
@Composable fun SetupProfileScreen(book: WriterBook, savedAge: String?, savedSex: String?, onDone: (String, String) -> Unit, message: String? = null) {
    // Saved values pass through ageOk and sexOk, so a value no longer offered by book starts
    // unselected.
    val age = remember { mutableStateOf(savedAge?.takeIf { WriterRules.ageOk(book, it) }) }
    val sex = remember { mutableStateOf(savedSex?.takeIf { WriterRules.sexOk(book, it) }) }
    val use = LocalUsage.current
    SetupPage(title = null, screenTag = "setup_profile", message = message) {
        Text(stringResource(app.welrerex.R.string.setup_age), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("profile_age_title"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
            book.age.forEach { item ->
                Chip(item.label, ageSelection(age) == item.key, "profile_${item.key}",
                    onClick = remember(use, item) { { tap(use, "profile_pick", TapKeys.value(item.key)); setAgeSelection(age, item.key) } })
            }
        }
        Text(stringResource(app.welrerex.R.string.setup_sex), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("profile_sex_title"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.x2), verticalArrangement = Arrangement.spacedBy(Space.x2)) {
            // The sex chips receive the same state and usage as the age chips, so a tap there
            // changes ok on the next recomposition.
            profileSexChips(book, use, sex)
        }
        // Both checks must pass. For example, an age that is chosen with sex still null gives
        // false and disables done.
        val ok = WriterRules.ageOk(book, ageSelection(age)) && WriterRules.sexOk(book, sexSelection(sex))
        val wakeDone = stringResource(app.welrerex.R.string.wake_done)
        // The voice handler and the button handler take the same ok value and both state holders.
        val confirm = remember(use, ok, onDone) { { profileVoiceDone(use, ok, onDone, age, sex) } }
        VoiceTarget(wakeDone, ok, confirm); Button(onClick = remember(use, ok, onDone) { { profileButtonDone(use, ok, onDone, age, sex) } }, modifier = TallS.testTag("setup_done"), enabled = ok) { Text(stringResource(app.welrerex.R.string.wake_done)) }
    }
}

internal fun ageSelection(age: MutableState<String?>): String? = age.value

private fun setAgeSelection(age: MutableState<String?>, s: String?) {
    age.value = s
}

internal fun sexSelection(sex: MutableState<String?>): String? = sex.value

/**
 * This setter is internal, not private, so code outside this file can change the sex selection.
 */
internal fun setSexSelection(sex: MutableState<String?>, s: String?) {
    sex.value = s
}
