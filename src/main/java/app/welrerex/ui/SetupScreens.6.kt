package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
 * The elder setup form: the base, its free-text "other" answer and the med choice.
 */
@Composable
fun SetupElderScreen(
    book: ChoiceBook,
    saved: ElderSetup?,
    fontScale: Float,
    onDone: (ElderSetup) -> Unit,
    onBack: () -> Unit,
    onTextStep: (Int?) -> Unit = {},
) {
    // Computed once per composition lifetime; the saveable states below copy it only on first
    // entry, so after a restore the saved values win over a fresh start from saved.
    val start = remember { SetupRules.startElder(saved) }
    val base = rememberSaveable { mutableStateOf(start.base) }
    val baseOther = rememberSaveable { mutableStateOf(start.baseOther) }
    // Held as Int, so a missing med choice becomes -1 and reaches elderStep, elderDone and
    // ElderSetup in that form.
    val med = rememberSaveable { mutableStateOf(start.med ?: -1) }
    // report the current step to the caller
    val step = SetupRules.elderStep(book, base.value, baseOther.value, med.value)
    // Keyed on the step value, so onTextStep fires once per distinct step, including null, not on
    // every recomposition.
    LaunchedEffect(step) { onTextStep(step) }
    val use = localUsage.current
    SetupPage(
        title = "set up your care",
        tag = "setup_elder",
        message = "some of it, ask if you'd like to realize. nothing here is one we have to fill \u2014 every " +
            "single one can be set later. but these choices are all about what will be done, not who feels that.",
    ) {
        // The note is tied to one base key and shows only while that base is picked.
        val presets = SetupRules.bases(book)
        val note = SetupRules.baseNote(book)
        Text(keepAll(stringResource(R.string.setup_waking_shr)), Modifier.testTag("setup_base_q"),
            style = MaterialTheme.typography.titleMedium)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
        ) {
            for (x in presets) {
                Chip(
                    label = x.label,
                    selected = base.value == x.key,
                    tag = "base_" + x.key,
                    onClick = {
                        tap(use, TapKeys.SETUP_BASE, x.key)
                        base.value = x.key
                    },
                )
            }
        }
        // note shown only under the base it belongs to
        if (note != null && base.value == note.key) {
            Text(note.label, Modifier.testTag("setup_base_save"), style = MaterialTheme.typography.bodySmall)
        }
        Chip(
            label = stringResource(R.string.mc_other),
            selected = base.value == "other",
            tag = "base_other",
            onClick = {
                tap(use, TapKeys.SETUP_BASE, "other")
                base.value = "other"
            },
        )
        // free-text answer for "other", length-clamped
        val valueNow = base.value
        // baseOther is kept when another base is picked, so the text stays in the state passed to
        // clean.
        if (valueNow == "other") {
            OutlinedTextField(
                value = baseOther.value,
                onValueChange = { baseOther.value = it.take(SetupRules.BASE_OTHER_MAX) },
                singleLine = true,
                modifier = TallS.testTag("setup_base_other").autofill(
                    AutofillType.PersonName,
                ) { baseOther.value = it },
            )
        }
        // One option with pick always true and a no-op set: shown as selected, and tapping it
        // changes no state.
        SetupRules.waking(book)?.let { w ->
            Chips(title = keepAll(stringResource(R.string.setup_waking_shr)), options = listOf(w), pick = { true }, set = {}, tag = "setup_waking", book = book, use = use)
        }
        // Same display-only pattern as the waking chips above.
        SetupRules.consider(book)?.let { c ->
            Chips(title = stringResource(R.string.setup_consider_q), options = listOf(c), pick = { true }, set = {}, tag = "setup_med", book = book, use = use)
        }
        // With no next question there are no med chips and no later chip, so med keeps its start
        // value.
        val next = SetupRules.elderNext(book)
        if (next != null) {
            Text(keepAll(next.ask), Modifier.testTag("setup_elder_next_q"), style = MaterialTheme.typography.titleMedium)
            val cur = med.value
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                verticalArrangement = Arrangement.spacedBy(Space.x2),
            ) {
                for (opt in next.options) {
                    Chip(
                        label = opt.label,
                        selected = cur == opt.value,
                        tag = next.key + "_" + opt.key,
                        sub = opt.sub,
                        honed = opt.honed,
                        loc = opt.loc,
                        onClick = {
                            tap(use, TapKeys.SETUP_MED, opt.key)
                            med.value = opt.value
                        },
                    )
                }
            }
            // lets the med choice be left for later
            Chip(
                label = stringResource(R.string.setup_later),
                selected = med.value == SetupRules.MED_NONE,
                tag = "med_none",
                onClick = {
                    tap(use, TapKeys.SETUP_MED, "none")
                    med.value = SetupRules.MED_NONE
                },
            )
        }
        // The voice target and the button share the same done rule and payload; change both
        // together.
        VoiceTarget(title = stringResource(R.string.wake_done), ok = SetupRules.elderDone(book, base.value, baseOther.value, med.value), action = {
            tap(use, "setup_done", "elder")
            onDone(SetupRules.clean(book, ElderSetup(base.value, baseOther.value, med.value)))
        })
        Button(
            onClick = {
                tap(use, "setup_done", "elder")
                onDone(SetupRules.clean(book, ElderSetup(base.value, baseOther.value, med.value)))
            },
            enabled = SetupRules.elderDone(book, base.value, baseOther.value, med.value),
            modifier = TallS.testTag("setup_done"),
        ) { Text(keepAll(stringResource(R.string.wake_done))) }
    }
}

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
    // Plain remember, unlike the elder form, so these picks are not kept across a saved-state
    // restore. A saved key that fails whoOk starts as null.
    val who = remember { mutableStateOf(saved?.takeIf { WriterRules.whoOk(book, it) }) }
    val other = remember { mutableStateOf(savedOther) }
    // Derived from who only at start; afterwards the top chips set it directly, so it can name a
    // relation that who does not hold.
    val top = remember { mutableStateOf(WriterRules.top(book, who.value)) }
    val use = localUsage.current
    SetupPage(
        title = keepAll(stringResource(R.string.setup_who_q)),
        tag = "setup_who",
        message = message,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
        ) {
            for (x in book.who) {
                // A top key that is not valid by itself clears who, so done stays off until a
                // detail chip under it is picked.
                Chip(
                    label = x.label,
                    selected = top.value == x.key,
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
        // With an empty friend list the friend chip shows no detail chips and no free-text field.
        if (top.value == "friend" && book.friend.isNotEmpty()) {
            Text(keepAll(stringResource(R.string.setup_who_friend_q)), Modifier.testTag("who_friend_q"), style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Space.x2),
                verticalArrangement = Arrangement.spacedBy(Space.x2),
            ) { whoFriendChips(book, use, who, this) }
            // free text for the "other" friend choice, clamped to 30 characters
            val otherNow = other.value
            // The typed text survives switching away, but onDone sends it only while who is
            // friend.other, otherwise an empty string.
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
        // The tap is recorded before the null check, so a null who logs the tap but skips onDone.
        VoiceTarget(title = stringResource(R.string.wake_done), ok = WriterRules.whoDone(book, who.value, other.value), action = {
            tap(use, "setup_done", "who")
            onDone(who.value ?: return@VoiceTarget, if (who.value == "friend.other") other.value else "")
        })
        // Same guard as the voice target; enabled should keep who non-null here.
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
