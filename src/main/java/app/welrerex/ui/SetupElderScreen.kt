/*
 * Builds the elder setup screen by cleaning the saved setup against the choice book once, keeping
 * base, other base and medication rows as Compose state, and passing each value with a setter
 * lambda to SetupElderContent inside a SetupPage.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ElderSetup
import app.welrerex.draft.SetupRules

/**
 * Elder setup screen: seeds its base, other-base and medication fields once from the
 * cleaned saved setup and shows them on a setup page.
 */
@Composable
fun SetupElderScreen(
    book: ChoiceBook,
    saved: ElderSetup?,
    medLabel: String,
    onDone: (ElderSetup) -> Unit,
    voiceNow: String? = null,
    textStep: Int? = null,
    onTextStep: (Int) -> Unit = {},
    message: String? = null,
) {
    val t = book.words
    val meal = book.setup.meal
    val med = book.setup.medication
    // Remember has no keys, so clean runs only on first composition; later changes to book or
    // saved do not reseed the fields while this screen stays composed.
    val seeded = remember { SetupRules.clean(book, saved) }
    // Each field is its own mutable state, so a write through its setter recomposes only what
    // reads it; values reset if the screen leaves composition.
    var base by remember { mutableStateOf(seeded.base) }
    var baseOther by remember { mutableStateOf(seeded.baseOther) }
    var medRows by remember { mutableStateOf(seeded.medRows) }
    val gap = Arrangement.spacedBy(Space.x2)
    // Reads the composition local here and hands it down as a plain argument.
    val use = LocalUsage.current

    SetupPage(stringResource(R.string.setup_elder), "setup_elder", message) {
        // The page body reads and updates the three remembered fields.
        SetupElderContent(
            gap,
            t,
            meal,
            medLabel,
            med,
            voiceNow,
            textStep,
            use,
            onDone,
            book,
            base,
            { base = it },
            baseOther,
            { baseOther = it },
            medRows,
            { medRows = it },
            onTextStep,
        )
    }
}
