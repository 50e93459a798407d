/*
 * Shows modal dialogs whose only way out is a button. OtherAskHost reads the pending ask from
 * OtherAskState and shows its text with two buttons: one calls onYes, the other calls onRetry.
 * NamesakeNote shows a notice built from a name, with a single OK button. In both dialogs each
 * button is wrapped so that LocalTapFree is true.
 */
package app.welrerex.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.welrerex.R

/** 기타 입력칸을 여는 요청. */
class OtherAsk(val item: String, val value: String, val text: String, val set: (String) -> Unit)

/**
 * 「その他」の問いつけがあれば、ダイアログで見せる。
 */
@Composable
fun OtherAskHost(step: Any?, state: OtherAskState, onYes: () -> Unit, onRetry: () -> Unit) {
    // ほかの画面へ移るときは、前の問いつけを必ず消す。
    LaunchedEffect(step) { state.leave() }
    /**
     * The effect above runs on first composition and again whenever step changes, so an ask left
     * over from another screen is cleared before it can show; with no ask, nothing is drawn.
     */
    val ask = state.ask ?: return
    /**
     * The empty dismiss handler keeps back presses and outside taps from closing the dialog.
     */
    AlertDialog(
        onDismissRequest = { /* 答えるか「変える」か、必ず通る */ },
        text = { Text(stringResource(R.string.other_ask, ask.text), Modifier.testTag("other_ask")) },
        confirmButton = {
            CompositionLocalProvider(LocalTapFree provides true) {
                TextButton(onClick = onYes, Modifier.testTag("other_ask_yes")) { Text("OK") }
            }
        },
        dismissButton = {
            CompositionLocalProvider(LocalTapFree provides true) {
                TextButton(onClick = onRetry, Modifier.testTag("other_ask_retry")) { Text(stringResource(R.string.other_ask_retry)) }
            }
        },
    )
}

/**
 * 同名の注意書きをダイアログで見せる。
 */
@Composable
fun NamesakeNote(name: String, onOk: () -> Unit) {
    // The message passes through keepAll before it is shown, and the empty dismiss handler forces
    // a tap on OK.
    AlertDialog(
        onDismissRequest = { /* 読み終えないと先へ進ませない */ },
        text = {
            Text(keepAll(stringResource(R.string.namesake_note, name)), Modifier.testTag("namesake_note"))
        },
        confirmButton = {
            CompositionLocalProvider(LocalTapFree provides true) {
                TextButton(onOk, Modifier.testTag("namesake_ok")) { Text("OK") }
            }
        },
    )
}
