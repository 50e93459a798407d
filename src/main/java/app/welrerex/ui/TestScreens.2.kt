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
 * Shared by the new and return buttons: full width, and at least Sizes.tall high but free to grow
 * with larger text.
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
    onEnter: (String, String, String, Int, Int) -> Unit = { _, _, _, _, _ -> },
    onInvite: () -> Unit = {},
) {
    // These values use remember, so they survive recomposition but not a configuration change or
    // leaving composition. After that, the fields come back empty and the boxes unticked.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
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
        // The field holds whatever RoomName.typing returns for the typed value, so the shown text
        // can differ from the keystrokes.
        OutlinedTextField(
            value = name,
            onValueChange = { value: String -> name = RoomName.typing(value) },
            label = { Text(stringResource(R.string.room_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("room_name"),
        )
        // Only digits are kept, at most four: typing "12-345" stores "1234". Digits past the
        // fourth are dropped rather than the whole input being refused.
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
        // The whole row is the toggle, so tapping the label text works too. The Checkbox has no
        // handler and only mirrors consent, so one tap toggles once. While canConsent is false the
        // row ignores taps and consent keeps its last value.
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
            Checkbox(checked = consent, onCheckedChange = null, enabled = canConsent)
            Column {
                Text(stringResource(R.string.room_consent))
                // There are three states. If keep_days is known, the period is shown. If info is
                // still null, the waiting line is shown. If info is present without keep_days,
                // neither line appears and only the overseas note remains.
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
        // The error shows whether or not info has loaded; only the retry below needs both
        // conditions.
        if (error != null) {
            Text(text = error, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("message"))
        }
        // The retry appears only when info is missing and an error is set. It sends the current
        // roomCode through onCode as if it had just been entered, and it is disabled while busy.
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
        // Starting new needs every gate: not busy, ready, consent ticked, consent allowed, and age
        // confirmed. canConsent is checked again here because consent can still be true from
        // before canConsent turned false.
        Button(
            onClick = { onEnterClick(use, onEnter, roomCode, phone, name, consent) },
            enabled = !busy && ready && consent && canConsent && age14,
            modifier = Tall.testTag("room_new"),
        ) { Text(stringResource(R.string.room_new)) }
        // Returning needs only not busy and ready. Consent and age are not required, and
        // onReturnClick receives no consent value.
        OutlinedButton(
            onClick = { onReturnClick(use, onEnter, roomCode, phone, name) },
            enabled = !busy && ready,
            modifier = Tall.testTag("room_return"),
        ) { Text(stringResource(R.string.room_return)) }
        // Invite stays enabled even while busy or not ready.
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
    // Each button logs its tap before calling back, so the event is recorded even when the
    // callback leaves this screen.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Sizes.spaceL),
        modifier = Modifier.padding(Sizes.gutter),
    ) {
        // days is only put into the title text; this screen neither checks nor limits it.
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
        // This button has a fixed height of Sizes.tall, unlike the minimum height used by Tall on
        // the room screen.
        Button(
            onClick = {
                use.tap("consent_agree")
                onAgree()
            },
            modifier = Modifier.fillMaxWidth().height(Sizes.tall)
                .testTag("consent_agree"),
        ) { Text(stringResource(R.string.consent_agree)) }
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

@Suppress("CyclomaticComplexMethod")
@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
fun SettingsScreen(
    use: UsageSink = rememberUsage(),
    key: String?,
    names: List<String>,
    members: List<Member> = emptyList(),
    schedules: Map<String, Schedule> = mapOf(
        "1" to Schedule(daily = true, times = listOf("08:00")),
    ),
    notify: Boolean,
    off: Boolean = false,
    remoteJobs: Boolean = false,
    onAddMember: (String) -> Unit,
    onRenameMember: (String, String) -> Unit,
    onRemoveMember: (String, String) -> Unit,
    onSaveSchedule: (String, Boolean, List<String>) -> Unit = { _, _, _ -> },
    onRemindLapse: (Boolean) -> Unit = {},
    onActiveOnly: (Boolean) -> Unit = {},
    // 既定（出来上がった UI の見え方）は実状態に従う。推しは主体の行為で、
    // 既に許しているのに 1 タップ増やしたりしない
    onRemotes: (Boolean) -> Unit = {},
    onRestore: () -> Unit,
    onIssueKey: () -> Unit,
    onRegisterKey: (String) -> Unit,
    onExportLocked: () -> Unit,
    onRequestJobs: () -> Unit,
    onPhoneUpdate: () -> Unit = {},
    onShareDoor: () -> Unit = {},
    onShareAgainInstall: () -> Unit = {},
    introducerMissed: Boolean = false,
    onRequestWake: () -> Unit = {},
    onDeleteAccount: () -> Unit,
    onLegalDelete: () -> Unit,
    onLegalDisclosure: () -> Unit,
    onBack: () -> Unit,
) {
    // confirm and keyText last only while this screen stays composed.
    var confirm by remember { mutableStateOf(false) }
    var keyText by remember { mutableStateOf("") }
    ScreenBody(stringResource(R.string.title_settings), use, onBack) {
        Column(
            modifier = Modifier.padding(Sizes.gutter).testTag("settings_list"),
            verticalArrangement = Arrangement.spacedBy(Sizes.spaceS),
        ) {
            // miui is true only when this manufacturer's verbs equal MIUI_VERBS. showUnrestricted
            // is turned on here, while the home screen leaves it at its default.
            PhoneQuietLine(
                quiet = stringArrayResource(R.array.phone_quiet).toList(),
                wake = stringArrayResource(R.array.phone_wake).toList(),
                miui = Device.verbs(Build.MANUFACTURER) == MIUI_VERBS,
                usage = use, onOpenSettings = onPhoneUpdate,
                showUnrestricted = true,
            )
            // When introducerMissed is set, the note and the re-share button are shown, as on the
            // home screen.
            if (introducerMissed) {
                MissedOpenLine(stringResource(R.string.share_missed_open_note),
                    use, "settings_missed_open")
                OutlinedButton(
                    onAction("share_again", use, onShareAgainInstall),
                    Modifier.touchTarget().testTag("settings_share_again"),
                ) { Text(stringResource(R.string.share_again)) }
            }
            // The off stamp shows while the notification block below is hidden, since that block
            // requires !off.
            if (off) {
                Text(
                    text = stringResource(R.string.settings_off),
                    fontSize = Roles.stampSize, fontWeight = Roles.stampWeight,
                    color = Roles.alert,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .testTag("settings_off"),
                )
            }
            // 気づけの体験（通知許可→即時確認）。開宣言前でも試せるよう member の条件ではなく off/names の条件に敷地を合わせる
            if (!off && names.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.settings_notify_head),
                    fontSize = Sizes.caption, fontWeight = Weights.strong,
                )
                Text(text = if (notify) stringResource(R.string.settings_notify_on)
                    else stringResource(R.string.settings_notify_off),
                    fontSize = Sizes.hint, color = Roles.explain,
                    modifier = Modifier.testTag("settings_notify"))
                // Inside this block the local off is the array of notification wording, and it
                // shadows the off parameter. That parameter is always false here because of the
                // enclosing check.
                val verbs = Device.verbs(Build.MANUFACTURER)
                val off = stringArrayResource(R.array.phone_notifications_off)
                // Steps are numbered from 1. The third argument is the array entry at the same
                // index, or the last entry when there are more verbs than entries: with three
                // verbs and two entries, step 3 reuses entry 2. The array must hold at least one
                // entry whenever verbs is non-empty, or last() throws.
                verbs.forEachIndexed { i, verb ->
                    Text(
                        text = stringResource(R.string.settings_device_step, i + 1, verb,
                            off.getOrElse(i) { off.last() }),
                        fontSize = Sizes.hint, color = Roles.explain,
                        modifier = Modifier.testTag("settings_device_$i"),
                    )
                }
                OutlinedButton(
                    onAction("settings_notify_open", use, onPhoneUpdate),
                    Modifier.touchTarget().testTag("settings_notify_open"),
                ) { Text(stringResource(R.string.settings_notify_settings)) }
            }
            Text(
                text = stringResource(R.string.settings_lead),
                fontSize = Sizes.caption, fontWeight = Weights.strong,
                modifier = Modifier.testTag("settings_members"),
            )
            // One panel is built per entry in names, in order, and the member is matched by id ==
            // name. A name with no matching member gets paired false and a null offer for
            // costGate.
            names.forEachIndexed { i, n ->
                MemberPanel(
                    memberNo = n,
                    paired = members.find { it.id == n }?.paired == true,
                    costGate = Building.costGate(
                        members.find { it.id == n }?.offer, Build.VERSION.SDK_INT),
                    schedule = schedules[n],
                    use = use,
                    index = i,
                    onAdd = onAddMember,
                    onRename = { onRenameMember(n, it) },
                    onRemove = { onRemoveMember(n, it) },
                    onSaveSchedule = { d, t -> onSaveSchedule(n, d, t) },
                )
            }
            Text(
                text = stringResource(R.string.settings_lapse),
                fontSize = Sizes.caption, fontWeight = Weights.strong,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.settings_lapse_on),
                    fontSize = Sizes.hint, color = Roles.explain,
                    modifier = Modifier.weight(Sizes.weightFill),
                )
                // This switch is on only when every member has remind set. With an empty members
                // list, all() is true, so it shows on. It does not flip by itself: it shows the
                // new state only after members comes back updated from onRemindLapse.
                Switch(
                    checked = members.all { it.remind },
                    onCheckedChange = { on ->
                        use.tap("settings_lapse_on", on.toString())
                        onRemindLapse(on)
                    },
                    modifier = Modifier.testTag("settings_lapse_on"),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.settings_activeonly),
                    fontSize = Sizes.hint, color = Roles.explain,
                    modifier = Modifier.weight(Sizes.weightFill),
                )
                // Same rule as the reminder switch: on only when every member has activeOnly set,
                // on for an empty list, and it moves only when members changes.
                Switch(
                    checked = members.all { it.activeOnly },
                    onCheckedChange = { on ->
                        use.tap("settings_activeonly", on.toString())
                        onActiveOnly(on)
                    },
                    modifier = Modifier.testTag("settings_activeonly"),
                )
            }
            Text(
                text = stringResource(R.string.settings_remotes),
                fontSize = Sizes.caption, fontWeight = Weights.strong,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.settings_remotes_on),
                    fontSize = Sizes.hint, color = Roles.explain,
                    modifier = Modifier.weight(Sizes.weightFill),
                )
                // Same all-members rule, so no members reads as on. This same all-members value is
                // what shouldWake receives further down.
                Switch(
                    // 全員に同時に設定する一斉操作（既存の服役から/通常に戻す）と同じ流儀。
                    // 導入決定で全員が入るので、実用上は敷地全体のモードになる
                    checked = members.all { it.remotesOff },
                    onCheckedChange = { on ->
                        use.tap("settings_remotes", on.toString())
                        onRemotes(on)
                    },
                    modifier = Modifier.testTag("settings_remotes"),
                )
            }
            TextButton(
                {
                    use.tap("settings_recover")
                    onRestore()
                },
                Modifier.touchTarget().testTag("settings_recover"),
            ) { Text(stringResource(R.string.settings_recover)) }
            Text(
                text = stringResource(R.string.settings_backup),
                fontSize = Sizes.caption, fontWeight = Weights.strong,
            )
            // The key line appears only when a key exists; the issue button below is available
            // either way.
            if (key != null) {
                Text(
                    text = stringResource(R.string.settings_backup_line, key),
                    fontSize = Sizes.hint, color = Roles.explain,
                    modifier = Modifier.testTag("settings_key"),
                )
            }
            TextButton(
                {
                    use.tap("settings_key_issue")
                    onIssueKey()
                },
                Modifier.touchTarget().testTag("settings_key_issue"),
            ) { Text(stringResource(R.string.settings_key_issue)) }
            // The text goes to onRegisterKey exactly as typed, and the field keeps it after
            // registering.
            OutlinedTextField(
                value = keyText,
                onValueChange = { keyText = it },
                label = { Text(stringResource(R.string.settings_key_field)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("settings_key_input"),
            )
            OutlinedButton(
                {
                    use.tap("settings_key_register")
                    onRegisterKey(keyText)
                },
                Modifier.touchTarget().testTag("settings_key_register"),
            ) { Text(stringResource(R.string.settings_key_register)) }
            TextButton(
                {
                    use.tap("settings_export_jobs")
                    onExportLocked()
                },
                Modifier.touchTarget().testTag("settings_export_jobs"),
            ) { Text(stringResource(R.string.settings_export_jobs)) }
            // 間隙の足を見せる（いつ足が弱ったかの読み返しは 0 への期待と
            // 一緒に開いて意味を持つ）。敷地にuploadがない既定では消す
            if (remoteJobs) TextButton(
                {
                    use.tap("settings_remote_jobs")
                    onRequestJobs()
                },
                Modifier.touchTarget().testTag("settings_remote_jobs"),
            ) { Text(stringResource(R.string.settings_remote_jobs)) }
            // remotesOff here is the all-members value, which is true when there are no members.
            // The home screen passes one member's own off and remotesOff instead.
            if (Building.shouldWake(off, remotesOff = members.all { it.remotesOff })) {
                TextButton(
                    {
                        use.tap("settings_request_wake")
                        onRequestWake()
                    },
                    Modifier.touchTarget().testTag("settings_request_wake"),
                ) { Text(stringResource(R.string.request_wake)) }
            }
            // 身鍵の引き渡し。
            // 主体が居住者の目の前で引き渡しボタンを押す＝解くのは主体
            Text(
                text = stringResource(R.string.settings_door),
                fontSize = Sizes.caption, fontWeight = Weights.strong,
            )
            Text(
                text = stringResource(R.string.settings_door_line),
                fontSize = Sizes.hint, color = Roles.explain,
            )
            OutlinedButton(
                {
                    use.tap("settings_share_door")
                    onShareDoor()
                },
                Modifier.touchTarget().testTag("settings_share_door"),
            ) { Text(stringResource(R.string.settings_share_door)) }
            Text(
                text = stringResource(R.string.settings_legal),
                fontSize = Sizes.caption, fontWeight = Weights.strong,
            )
            Text(
                text = stringResource(R.string.settings_delete_line),
                fontSize = Sizes.hint, color = Roles.explain,
            )
            // This opens the confirmation instead of deleting, and it is disabled when there are
            // no members.
            Button(
                onClick = { confirm = true },
                enabled = members.isNotEmpty(),
                modifier = Modifier.touchTarget().testTag("settings_delete"),
            ) { Text(stringResource(R.string.settings_delete)) }
            // 真の取り下げ（鍵ごと消す）。初回と同じ「控えはもう得られない」確認を挟む。
            // 押せるのは「いつでも押せる」見立ての実体
            Text(
                text = stringResource(R.string.settings_legal_delete_line),
                fontSize = Sizes.hint, color = Roles.explain,
            )
            // Enabled only while a key exists. It calls onLegalDelete directly, with no dialog on
            // this screen.
            TextButton(
                onClick = { onLegalDelete() },
                enabled = key != null,
                modifier = Modifier.touchTarget().testTag("settings_legal_delete"),
            ) { Text(stringResource(R.string.settings_legal_delete)) }
            // 開示請求窓口の明示。保有データは service_role で敷地を束ねて出す（+追記）
            Text(
                text = stringResource(R.string.legal_disclosure_line),
                fontSize = Sizes.hint, color = Roles.explain,
            )
            // Enabled only while a key exists, like the legal delete above.
            TextButton(
                onClick = { onLegalDisclosure() },
                enabled = key != null,
                modifier = Modifier.touchTarget().testTag("legal_disclosure"),
            ) { Text(stringResource(R.string.legal_disclosure)) }
        }
    }
    if (confirm) {
        val verb = stringResource(R.string.settings_delete_confirm_verb)
        // The dialog shows only while confirm is true. Confirming clears confirm before calling
        // onDeleteAccount. Back, a tap outside, and the back button only clear it. The verb is
        // resolved once and used in the title, the note and the confirm button, so all three use
        // the same word.
        AlertDialog(
            onDismissRequest = { confirm = false },
            modifier = Modifier.testTag("settings_delete_confirm"),
            title = { Text(stringResource(R.string.settings_delete_confirm, verb)) },
            text = { Text(stringResource(R.string.settings_delete_confirm_note, verb)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        onDeleteAccount()
                    },
                    modifier = Modifier.testTag("settings_delete_go"),
                ) { Text(verb) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text(stringResource(R.string.settings_delete_back))
                }
            },
        )
    }
}

@Suppress("LongParameterList")
@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
fun HomeScreen(
    member: Member,
    pending: Int,
    doses: List<Dose>,
    last: String?,
    locks: List<Dose> = emptyList(),
    use: UsageSink = rememberUsage(),
    online: Boolean,
    revision: Long = 0L,
    verified: Boolean = false,
    phoneReady: Boolean = true,
    introducerMissed: Boolean = false,
    onPhoneUpdate: () -> Unit = {},
    onShareAgainInstall: () -> Unit = {},
    intent: Char? = null,
    onSetIntent: (Char?) -> Unit = {},
    canTake: Boolean = true,
    onTakeAnywayOffsite: () -> Unit = {},
    onRequestWake: () -> Unit = {},
    onSettings: () -> Unit,
    onProfile: () -> Unit = {},
    onHistory: () -> Unit = {},
    onTap: (Dose) -> Unit,
    onSnap: (Dose) -> Unit = {},
    onCall: (Dose) -> Unit = {},
    onCheck: (Dose) -> Unit = {},
    onKnock: String? = null,
    onReturnKnock: () -> Unit = {},
    onKnockBack: () -> Unit = {},
) {
    // This label is resolved once, outside the list, so every locked dose sheet gets the same
    // text.
    val keepLabel = stringResource(R.string.keep_trail)
    ScreenBody(stringResource(R.string.title_home, member.id), use) {
        // Every fixed row here uses a key ending in revision. When revision changes, those rows
        // get new keys, so Compose drops their remembered state and builds them fresh. Dose rows
        // are keyed by dose.id alone and keep their state across revisions.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = Sizes.gutter)
                .testTag("musters"),
            verticalArrangement = Arrangement.spacedBy(Sizes.spaceS),
        ) {
            // revision は流れと一緒に変わる（着信と同じ瞬間に動く）。
            // キーは同時到着を見逃さないため（数字 2 のもう一つの足）
            item(key = "return-$revision") {
                Column(verticalArrangement = Arrangement.spacedBy(Sizes.gap)) {
                    PhoneQuietLine(
                        quiet = stringArrayResource(R.array.phone_quiet).toList(),
                        wake = stringArrayResource(R.array.phone_wake).toList(),
                        miui = Device.verbs(Build.MANUFACTURER) == MIUI_VERBS,
                        usage = use, onOpenSettings = onPhoneUpdate,
                    )
                    if (introducerMissed) {
                        MissedOpenLine(stringResource(R.string.share_missed_open_note),
                            use, "home_missed_open")
                        OutlinedButton(
                            onAction("share_again", use, onShareAgainInstall),
                            Modifier.touchTarget().testTag("home_share_again"),
                        ) { Text(stringResource(R.string.share_again)) }
                    }
                }
            }
            // TodayModule learns only whether any dose exists, not how many.
            item(key = "today-$revision") {
                TodayModule(doses.isNotEmpty(), intent, use, onSetIntent)
            }
            // This uses this member's own off and remotesOff; the settings screen passes the
            // all-members value instead.
            if (Building.shouldWake(member.off, member.remotesOff)) {
                item(key = "wake-$revision") {
                    TextButton(
                        onAction("request_wake", use, onRequestWake),
                        Modifier.touchTarget().testTag("home_request_wake"),
                    ) { Text(stringResource(R.string.request_wake)) }
                }
            }
            item(key = "pull-refresh-$revision") { PullRefreshNoode() }
            // Keys must be unique within the list, so two doses sharing an id make LazyColumn
            // throw. Each row's state follows its id when doses are reordered, added or removed.
            items(items = doses, key = { it.id }) { dose ->
                MusterRow(
                    dose = dose,
                    use = use,
                    online = online,
                    phoneReady = phoneReady,
                    canTake = canTake,
                    verb = {
                        androidx.compose.ui.res.stringResource(
                            nameIs(dose.med).verb, medOf(dose.med).name)
                    },
                    hint = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(Sizes.spaceS),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.home_drop_later),
                                fontSize = Sizes.readable, textAlign = TextAlign.Center,
                                modifier = Modifier.testTag("dose_later"))
                            // The offline note is added under the later hint only while offline.
                            if (!online) {
                                Text(stringResource(R.string.home_offline_note),
                                    fontSize = Sizes.caption, color = Roles.explain,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.testTag("home_offline"))
                            }
                        }
                    },
                    plan = { DoseEditor() },
                    sheet =
                        if (dose.locked)
                            ({
                                // Locked doses use keepLabel for wait, keep wait always enabled,
                                // and send it to onKeep. Unlocked doses enable wait only when
                                // online and next_due_at is set, and send it to onWait.
                                DoseSheetLabels(
                                    wait = keepLabel,
                                    call = androidx.compose.ui.res.stringResource(R.string.dose_call),
                                    check = androidx.compose.ui.res.stringResource(
                                        R.string.dose_report_title,
                                        if (dose.who == "male") Vocab.MALE_NUM else Vocab.FEMALE_SHORT,
                                    ),
                                    enabled = dose,
                                    waitEnabled = true,
                                    onWait = { onKeep(dose) },
                                    onCall = { onCall(dose) },
                                    onCheck = { onCheck(dose) },
                                    warn = online,
                                )
                            })
                        else ({
                            // A who equal to "male" picks Vocab.MALE_NUM; any other value, null
                            // included, picks Vocab.FEMALE_SHORT. The locked branch above uses the
                            // same rule.
                            DoseSheetLabels(
                                wait = androidx.compose.ui.res.stringResource(R.string.dose_wait),
                                call = androidx.compose.ui.res.stringResource(R.string.dose_call),
                                check = androidx.compose.ui.res.stringResource(
                                    R.string.dose_report_title,
                                    if (dose.who == "male") Vocab.MALE_NUM else Vocab.FEMALE_SHORT,
                                ),
                                warn = online,
                                enabled = dose,
                                waitEnabled = online && dose.next_due_at != null,
                                onWait = { onWait(dose) },
                                onCall = { onCall(dose) },
                                onCheck = { onCheck(dose) },
                            )
                        }),
                    onTap = { onTap(dose) },
                    onSnap = { onSnap(dose) },
                    onCall = { onCall(dose) },
                )
            }
            if (last != null) {
                item(key = "last-$revision") {
                    Text(
                        text = stringResource(R.string.home_last, last),
                        fontSize = Sizes.hint, color = Roles.explain,
                        modifier = Modifier.fillMaxWidth().testTag("home_last"),
                    )
                }
            }
            // 在宅病名（error-taxonomy 流用）: 未急（verified=false 自称）と判明急を分離して告知。
            // verified=true は盤面に正文 remark の粒子が在るので告知もそれ一本に
            // 集約する（二度建て・件数ずれの混乱を避ける）。告知は「人にだけ」で機械は代筆判定しない
            if (!verified) {
                // When unverified, both the self-reported line and the verified line can show,
                // under different keys. Each appears only when health returns non-null, and the
                // public count is 0 for both calls.
                val h = Building.health(locks, public = 0, net = online)
                if (h != null) item(key = "health-uv-$revision") {
                    Text(
                        text = stringResource(h.label, h.count),
                        fontSize = Sizes.readable, color = Roles.explain,
                        modifier = Modifier.fillMaxWidth().testTag(h.tag),
                    )
                }
                // This uses the same locks and network state as the line above, asked with
                // verified = true.
                val hv = Building.health(locks, 0, online, verified = true)
                if (hv != null) item(key = "health-v-$revision") {
                    Text(
                        text = stringResource(hv.label, hv.count),
                        fontSize = Sizes.readable, color = Roles.notice,
                        modifier = Modifier.fillMaxWidth().testTag(hv.tag),
                    )
                }
            } else {
                val hv = Building.health(locks, 0, online, verified = true)
                if (hv != null) item(key = "health-v-$revision") {
                    Text(
                        text = stringResource(hv.label, hv.count),
                        fontSize = Sizes.readable, color = Roles.notice,
                        modifier = Modifier.fillMaxWidth().testTag(hv.tag),
                    )
                }
            }
            // 所在不明（set_where の残留）早見: 一致する dose がなければ行ごと出ない。
            // 「その場から」を本当に使うか一拍で決める問いを作らない（見つけられない一手を出さない）
            if (canTake) item(key = "where-$revision") {
                TextButton(
                    {
                        use.tap("take_anywhere_offsite")
                        onTakeAnywayOffsite()
                    },
                    Modifier.touchTarget().testTag("take_anywhere_offsite"),
                ) { Text(stringResource(R.string.take_anywhere_offsite)) }
            }
            // knockBlock adds its rows to this same list and receives revision along with the
            // knock callbacks.
            knockBlock(onKnock, onReturnKnock, onKnockBack, use, revision)
            item(key = "settings-$revision") {
                OutlinedButton(
                    onAction("home_settings", use, onSettings),
                    Modifier.touchTarget().testTag("home_settings"),
                ) { Text(stringResource(R.string.home_settings)) }
            }
            item(key = "profile-$revision") {
                OutlinedButton(
                    onAction("home_profile", use, onProfile),
                    Modifier.touchTarget().testTag("home_profile"),
                ) { Text(stringResource(R.string.home_profile)) }
            }
            item(key = "history-$revision") {
                OutlinedButton(
                    onAction("home_history", use, onHistory),
                    Modifier.touchTarget().testTag("home_history"),
                ) { Text(stringResource(R.string.home_history)) }
            }
        }
    }
}

// 一押し。記録と誠実さは従者の領分（=家の中では自分のデバイス）にある本人のみ。
// 弟は想い人の合図を受け取れるが、結び直すのは想い人本人。でなければ、その合図を
// Caution「来てほしい 0」が蓋をする
//
// 所在の入力（set_where）。家の外に出た夜へ向けて家にいるはず→いないへ倒す。
// 値は意思だけで、送るかの判定は従者の領分にある。既定の見え方は推しの行為で
// あってはならない（remotes=off と同じ理屈）ので押さない＝入力しない
//
// ファイル末尾の二重露出コピーはこの位置に留める（behave は定数文字列では測れない）
@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
fun DevOpenScreen(onSave: (String) -> Unit, onClose: () -> Unit) {
    // The strings are resolved here and handed to the form as plain values.
    val waiting = stringResource(R.string.dev_open_waiting)
    DevOpenCredentialForm(
        waiting = waiting,
        onSave = onSave,
        onClose = onClose,
        autoFind = stringResource(R.string.dev_open_auto_find),
        found = stringResource(R.string.dev_open_found),
        foundEmpty = stringResource(R.string.dev_open_found_empty),
        overseasExact = stringResource(R.string.dev_open_overseas_exact),
    )
}

@Preview(showBackground = true)
@Suppress("ktlint:standard:max-line-length", "MaxLineLength")
@Composable
fun DevOpenScreenPreview() {
    WelreRexTheme {
        DevOpenScreen(
            onSave = {},
            onClose = {},
        )
    }
}

@Composable
@androidx.compose.ui.tooling.preview.Preview
fun NotifyLine(
    use: UsageSink = rememberUsage(),
    unseen: Int = 2,
    onSeen: () -> Unit = {},
) {
    // Zero or a negative count renders nothing, so callers need no guard. With the default of 2,
    // the line shows with 2 placed into the text.
    if (unseen <= 0) return
    TextButton(
        onClick = {
            use.tap("notify_seen")
            onSeen()
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("notify_seen"),
    ) {
        Text(stringResource(R.string.notify_seen, unseen), color = Roles.alert)
    }
}
