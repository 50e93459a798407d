/*
 * Builds the setup step that asks who the writer is. It shows a row of top chips from the book, a
 * family or friend detail row under the chosen one, and a done action offered both as a voice
 * target and as a button. Three remembered values drive it: top picks which detail row shows, who
 * holds the chosen key, and other holds free text. Both done paths call onDone with who, plus
 * other only when who is friend.other.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ElderSetup
import app.welrerex.draft.SetupRules
import app.welrerex.draft.WriterBook
import app.welrerex.draft.WriterRules
import app.welrerex.record.TapKeys

// Full-width, minimum-height modifier shared by the setup screens' buttons.
private val TallS = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

/**
 * The who-are-you screen: a top relation, then the family or friend detail under it.
 */
@Composable
fun SetupWhoScreen(
    book: WriterBook,
    saved: String?,
    onDone: (who: String, other: String) -> Unit,
    message: String? = null,
    savedOther: String = "",
) {
    // A saved key is kept only if WriterRules.whoOk accepts it for this book. Otherwise who starts
    // null, and done returns early until a valid pick is made.
    val who = remember { mutableStateOf(saved?.takeIf { WriterRules.whoOk(book, it) }) }
    val other = remember { mutableStateOf(savedOther) }
    // top is seeded from the starting who through WriterRules.top, so the top highlight and the
    // visible detail row follow a restored choice.
    val top = remember { mutableStateOf(WriterRules.top(book, who.value)) }
    val use = LocalUsage.current
    SetupPage(
        title = keepAll(stringResource(R.string.setup_who_q)),
        screenTag = "setup_who",
        message = message,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
        ) {
            for (x in book.who) {
                // A top chip always moves top, but it sets who only when whoOk accepts that key.
                // Otherwise who is cleared, so a detail chip must then supply the answer.
                Chip(
                    text = x.label,
                    on = top.value == x.key,
                    tag = "who_" + x.key,
                    onClick = {
                        tap(use, "who_pick", TapKeys.who(x.key))
                        top.value = x.key
                        who.value = if (WriterRules.whoOk(book, x.key)) x.key else null
                    },
                )
            }
        }
        // the family detail only shows under the family chip
        if (top.value == "family") {
            Text(keepAll(stringResource(R.string.setup_who_family_q)), Modifier.testTag("who_family_q"), style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                verticalArrangement = Arrangement.spacedBy(Space.x2),
            ) { whoFamilyChips(book, use, who, this) }
        }
        // The friend detail appears only when the book has friend entries. The family detail has
        // no such check.
        if (top.value == "friend" && book.friend.isNotEmpty()) {
            Text(keepAll(stringResource(R.string.setup_who_friend_q)), Modifier.testTag("who_friend_q"), style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                verticalArrangement = Arrangement.spacedBy(Space.x2),
            ) { whoFriendChips(book, use, who, this) }
            // free text for the "other" friend choice, clamped to 30 characters
            val otherNow = other.value
            // other keeps its text while the field is hidden. It is not erased when another choice
            // is picked, but onDone passes it only for friend.other.
            if (who.value == "friend.other") {
                OutlinedTextField(
                    value = otherNow,
                    onValueChange = { other.value = it.take(30) },
                    singleLine = true,
                    label = { Text(keepAll(stringResource(R.string.mc_other))) },
                    modifier = Modifier.fillMaxWidth().testTag("who_other_text"),
                )
            }
        }
        // Enabling is left to WriterRules.whoDone. The click still returns early on a null who, so
        // onDone never receives null.
        VoiceTarget(label = stringResource(R.string.wake_done), enabled = WriterRules.whoDone(book, who.value, other.value), onClick = {
            tap(use, "setup_done", "who")
            onDone(who.value ?: return@VoiceTarget, if (who.value == "friend.other") other.value else "")
        })
        // Same record and arguments as the voice target, so either route finishes the step
        // identically.
        Button(
            onClick = {
                tap(use, "setup_done", "who")
                onDone(who.value ?: return@Button, if (who.value == "friend.other") other.value else "")
            },
            enabled = WriterRules.whoDone(book, who.value, other.value),
            modifier = TallS.testTag("setup_done"),
        ) { Text(keepAll(stringResource(R.string.wake_done))) }
    }
}

// The detail chips under the family and friend buckets; picking one stores its key as who.
@Composable
private fun whoFamilyChips(book: WriterBook, use: UsageSink, who: MutableState<String?>, scope: FlowRowScope) {
    // Highlighting compares against who rather than top, so only the stored detail key shows as
    // selected.
    for (x in book.family) Chip(x.label, who.value == x.key, "who_" + x.key) {
        tap(use, "who_pick", TapKeys.who(x.key))
        who.value = x.key
    }
}

@Composable
private fun whoFriendChips(book: WriterBook, use: UsageSink, who: MutableState<String?>, scope: FlowRowScope) {
    // Same as the family chips, but over book.friend. Picking friend.other here is what makes the
    // free-text field appear.
    for (x in book.friend) Chip(x.label, who.value == x.key, "who_" + x.key) {
        tap(use, "who_pick", TapKeys.who(x.key))
        who.value = x.key
    }
}
