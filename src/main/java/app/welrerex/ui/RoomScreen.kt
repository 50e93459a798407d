/*
 * Draws the room entry form and the retention consent prompt in Compose, logging each tap to a
 * UsageSink before handing the result to the caller's callbacks. RoomScreen keeps the name, the
 * four phone digits, consent and the age check in remembered state. Its new-room and return
 * buttons pass the name, phone and consent state holders, not their values, to roomNewTap or
 * roomReturnTap, and both are also given onEnter. A failed room lookup can be retried through
 * onCode with the same code. ConsentScreen holds no state: it shows the day count and forwards
 * agree or skip.
 */
package app.welrerex.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import app.welrerex.R
import app.welrerex.record.RoomCode
import app.welrerex.record.RoomInfo

/**
 * One modifier chain shared by the two main buttons; each button appends its own testTag, which
 * builds a new chain, so the shared value is left unchanged.
 */
private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.tall)

@Suppress("CyclomaticComplexMethod")
@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
fun RoomScreen(
    roomCode: String,
    canConsent: Boolean = true,
    use: UsageSink = rememberUsage(),
    busy: Boolean = false,
    error: String? = null,
    info: RoomInfo? = null,
    ready: Boolean = true,
    onCode: (String) -> Unit = {},
    onEnter: (String, String, String, Boolean, Boolean) -> Unit = { _, _, _, _, _ -> },
    onInvite: () -> Unit = {},
) {
    // The name, phone and consent states are kept as MutableState objects as well as delegated
    // vars because the button handlers pass the holders themselves, so roomNewTap and
    // roomReturnTap get the holder rather than a value captured when the lambda was built.
    val nameInput = remember { mutableStateOf("") }
    var name by nameInput
    val phoneInput = remember { mutableStateOf("") }
    var phone by phoneInput
    val consentInput = remember { mutableStateOf(false) }
    var consent by consentInput
    // 14歳以上であることを画面で本人に肯定させる
    var age14 by remember { mutableStateOf(false) }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Sizes.gap),
        modifier = Modifier.padding(Sizes.gutter),
    ) {
        Text(stringResource(R.string.room_help))
        Text(
            text = stringResource(R.string.room_label, RoomCode.label(roomCode)),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("room_label"),
        )
        // The field stores whatever RoomName.typing returns for the raw input, so the text shown
        // can differ from the keys typed.
        OutlinedTextField(
            value = name,
            onValueChange = { value: String -> name = RoomName.typing(value) },
            label = { Text(stringResource(R.string.room_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("room_name"),
        )
        // Only digits are kept, and only the first four of them. For example, pasting "12a34 5"
        // filters to "12345", and take(4) leaves "1234".
        OutlinedTextField(
            value = phone,
            onValueChange = { value: String ->
                phone = value.filter { it.isDigit() }.take(4)
            },
            label = { Text(stringResource(R.string.room_phone)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
            ),
            modifier = Modifier.fillMaxWidth().testTag("room_phone4"),
        )
        // The whole row is the toggle target, so tapping the label flips consent too. When
        // canConsent is false the row ignores taps, and the new-room button stays disabled
        // whatever consent holds.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .toggleable(
                    value = consent,
                    enabled = canConsent,
                    role = Role.Checkbox,
                    onValueChange = { value: Boolean ->
                        use.tap("room_consent", if (value) "on" else "off")
                        consent = value
                    },
                )
                .testTag("room_consent"),
        ) {
            // onCheckedChange is null, so the checkbox only draws the state and the enclosing row
            // handles the click. This avoids a second, competing toggle.
            Checkbox(checked = consent, onCheckedChange = null, enabled = canConsent)
            Column {
                Text(stringResource(R.string.room_consent))
                // There are three outcomes. If info carries keep_days, the day count is shown in
                // bold. If info is null, the waiting hint is shown. If info exists but keep_days
                // is null, neither line appears.
                val keepDays = info?.keep_days
                if (keepDays != null) {
                    Text(
                        text = stringResource(R.string.room_keep_days, keepDays),
                        fontWeight = Weights.strong,
                        modifier = Modifier.testTag("room_keep"),
                    )
                } else if (info == null) {
                    Text(
                        text = stringResource(R.string.room_keep_wait),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("room_keep_wait"),
                    )
                }
                // 保管先（海外リージョン）の説明
                Text(
                    text = stringResource(R.string.consent_overseas),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The age row gets a minimum touch height and, unlike consent, is never disabled by
        // canConsent.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = Sizes.touch)
                .toggleable(
                    value = age14,
                    role = Role.Checkbox,
                    onValueChange = { value: Boolean ->
                        use.tap("room_age14", if (value) "on" else "off")
                        age14 = value
                    },
                )
                .testTag("room_age14"),
        ) {
            Checkbox(checked = age14, onCheckedChange = null)
            Text(stringResource(R.string.room_age14))
        }
        // Any non-null error is shown, whether or not info has loaded.
        if (error != null) {
            Text(text = error, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("message"))
        }
        // The retry reuses the current roomCode through onCode and is disabled while busy, so it
        // cannot fire twice during one load.
        if (info == null && error != null) {
            // 部屋の情報が取れずエラーになったときだけ、取り直しを出す
            OutlinedButton(
                onClick = {
                    use.tap("room_keep_retry")
                    onCode(roomCode)
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch)
                    .testTag("room_keep_retry"),
            ) { Text(stringResource(R.string.room_keep_retry)) }
        }
        // All five conditions must hold for the button to be enabled. For example, with busy
        // false, ready true, consent true and canConsent true but age14 false, the button stays
        // disabled.
        Button(
            onClick = { roomNewTap(use, onEnter, roomCode, phoneInput, nameInput, consentInput) },
            enabled = !busy && ready && consent && canConsent && age14,
            modifier = Tall.testTag("room_new"),
        ) { Text(stringResource(R.string.room_new)) }
        // Returning needs only not busy and ready. Consent and age are not required, and
        // roomReturnTap receives no consent value.
        OutlinedButton(
            onClick = { roomReturnTap(use, onEnter, roomCode, phoneInput, nameInput) },
            enabled = !busy && ready,
            modifier = Tall.testTag("room_return"),
        ) { Text(stringResource(R.string.room_return)) }
        // Invite has no enabled condition, so it stays tappable even while busy or not ready.
        TextButton(
            onClick = {
                use.tap("room_invite")
                onInvite()
            },
            modifier = Modifier.testTag("room_invite"),
        ) { Text(stringResource(R.string.room_invite)) }
    }
}

// 取りに行くかは同意の画面が決める（RoomFlow.wantsKeepDays）。
// キャンセルは取得済みの鍵を空にして「期限なし」と同じ振る舞いに落とす
@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
fun ConsentScreen(
    days: Int,
    use: UsageSink = rememberUsage(),
    onAgree: () -> Unit = {},
    onSkip: () -> Unit = {},
) {
    // The column only lays out the text and the two actions; every decision is left to the
    // caller's onAgree and onSkip.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Sizes.spaceL),
        modifier = Modifier.padding(Sizes.gutter),
    ) {
        // The days value is formatted into the title resource, so the heading always states the
        // retention length the caller passed in.
        Text(
            text = stringResource(R.string.consent_title, days),
            fontSize = Sizes.heading, fontWeight = Weights.strong,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.consent_line), fontSize = Sizes.body,
            lineHeight = Sizes.lineHeight, textAlign = TextAlign.Center,
        )
        // 保管先の説明。海外リージョンの明示を含む
        Text(text = stringResource(R.string.consent_overseas),
            fontSize = Sizes.caption, lineHeight = Sizes.lineHeight,
            textAlign = TextAlign.Center)
        // The agree tap is logged before onAgree runs, so the event is recorded before the caller
        // acts on it.
        Button(
            onClick = {
                use.tap("consent_agree")
                onAgree()
            },
            modifier = Modifier.fillMaxWidth().height(Sizes.tall)
                .testTag("consent_agree"),
        ) { Text(stringResource(R.string.consent_agree)) }
        // Skip is logged the same way before onSkip. It uses the shorter touch height, while agree
        // uses the taller main-button height.
        TextButton(
            onClick = {
                use.tap("consent_skip")
                onSkip()
            },
            modifier = Modifier.fillMaxWidth().height(Sizes.touch)
                .testTag("consent_skip"),
        ) { Text(stringResource(R.string.consent_skip)) }
    }
}

// The usage sink the screens here log to by default: the one the host provides.
@Composable
fun rememberUsage(): UsageSink = LocalUsage.current
