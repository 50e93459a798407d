/*
 * Defines the Compose screens for login, the memo list, the memo editor, settings and app updates,
 * plus helpers for formatting timestamps and choosing provider labels. Each screen draws only what
 * its parameters hold and reports user actions back through its callback lambdas. The only state
 * the screens keep is local: the editor's draft fields and the settings screen's
 * delete-confirmation step. Memo rows are read through private extension properties on MemoEntity,
 * which use localTime to build both the visible card text and the card's spoken summary. The
 * editor turns its comma-separated tag field into a trimmed list before passing it to onSave.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.welrerex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import app.welrerex.R
import app.welrerex.data.MemoEntity

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 로그인 공급자 키의 표시 순서. */
val LOGIN_ORDER = listOf("google", "naver", "kakao", "facebook", "line", "band")

/** ISO-8601 시각을 [zone] 기준 `yyyy-MM-dd HH:mm`으로 포매팅한다. zone은 기본
 *  `ZoneId.systemDefault()`이되, 호출부에서 주입할 수 있어 결정적 단위 테스트가 가능하다.
 *  [Instant.parse]가 받지 못하는 입력은 예외를 내지 않고, 앞 16자를 잘라 `T`를 공백으로
 *  바꾼 원문을 반환한다. */
fun localTime(iso: String, zone: ZoneId = ZoneId.systemDefault()): String =
    runCatching {
        // Instant carries no calendar fields, so the formatter needs withZone to format it.
        // Without the zone, format would throw, and runCatching would quietly return the fallback
        // text instead. With a zone nine hours ahead of UTC, an input ending in Z is shown nine
        // hours later than the clock time written in it.
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone).format(Instant.parse(iso))
    }.getOrElse { iso.take(16).replace('T', ' ') }

/** 공급자별 로그인 버튼 명세. 구글 버튼은 배경 밝기(어두운 테마 여부)에 따라 색이 바뀐다. */
private fun brands(dark: Boolean) = listOf(
    if (dark) Brand("google", R.string.login_google, Palette.googleDark, Palette.onGoogleDark, Palette.googleDarkBorder)
    else Brand("google", R.string.login_google, Palette.googleLight, Palette.onGoogleLight, Palette.googleLightBorder),
    Brand("naver", R.string.login_naver, Palette.naver, Palette.onNaver),
    Brand("kakao", R.string.login_kakao, Palette.kakao, Palette.onKakao, shape = Radius.kakaoButton),
    Brand("facebook", R.string.login_facebook, Palette.facebook, Palette.onFacebook),
    Brand("line", R.string.login_line, Palette.line, Palette.onLine),
    Brand("band", R.string.login_band, Palette.band, Palette.onBand, Palette.bandBorder),
)

// [available]에 든 공급자의 버튼만 표시한다. 비어 있으면 버튼 없이 "no_keys" 안내만 표시된다.
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    available: Set<String> = setOf("google", "naver"),
    onLogin: (String) -> Unit,
) {
    // The column scrolls vertically, so the buttons and the error text stay reachable when they do
    // not fit on a small screen or with large font scaling.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.x6),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(Space.x12))
        Text(
            stringResource(R.string.app_name).keepAll(),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(Space.x2))
        Text(
            stringResource(R.string.login_subtitle).keepAll(),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(Space.x8))
        // The theme's background luminance is compared with the midpoint 0.5 to choose the dark or
        // light Google button colours, rather than reading a separate dark-mode flag.
        val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
        // Buttons appear in the order of the brands list, not in the iteration order of available.
        // Keys in available that brands does not know are ignored. For example, setOf("x") draws
        // no buttons, and it also shows no no_keys notice because the set is not empty.
        brands(dark).filter { it.key in available }.forEach { brand ->
            Button(
                onClick = { onLogin(brand.key) },
                enabled = !busy,
                shape = brand.shape ?: ButtonDefaults.shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = brand.bg,
                    contentColor = brand.fg,
                ),
                border = brand.border?.let { BorderStroke(Sizes.hairline, it) },
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.wideButton)
                    .testTag("login-${brand.key}"),
            ) {
                // The label fills the button's width and is centred, so labels of different
                // lengths line up across the stacked provider buttons.
                Text(
                    stringResource(brand.label).keepAll(),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // A spacer follows every button, including the last one, so the no_keys or error text
            // below keeps the same gap.
            Spacer(Modifier.height(Space.x3))
        }
        // This checks the raw available set, not the filtered button list, so the notice appears
        // only when the caller passed an empty set.
        if (available.isEmpty()) {
            Text(
                stringResource(R.string.login_no_keys).keepAll(),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (error != null) {
            Spacer(Modifier.height(Space.x4))
            // stringResource is a composable call and cannot run inside the non-composable
            // semantics lambda, so the label is read here first and then captured.
            val label = stringResource(R.string.error_label)
            Text(
                error.keepAll(),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { contentDescription = label },
            )
        }
    }
}

// 목록 카드가 읽는 값 — MemoEntity의 필드에 잇는다. 몰아 쓰기 표시는 받쳐 줄 필드가 없어 꺼 둔다.
private val MemoEntity.createdAt get() = updatedAt
/**
 * Takes the first 10 characters of localTime's output, which is the yyyy-MM-dd part. This works on
 * both the formatted path and the fallback path, since the fallback also starts with the first 16
 * raw characters.
 */
private val MemoEntity.date get() = localTime(updatedAt).take(10)
/**
 * A non-null fileKey takes priority over localPhoto. The memo counts as having a photo if either
 * one is non-null.
 */
private val MemoEntity.photo get() = fileKey ?: localPhoto
private val MemoEntity.pending get() = dirty
private val MemoEntity.binge get() = false

/**
 * The pending parameter is a total count shown once above the list. It is separate from each
 * memo's own pending flag, which marks individual rows.
 */
@Composable
fun ListScreen(
    memos: List<MemoEntity>,
    pending: Int,
    onNew: () -> Unit,
    onOpen: (MemoEntity) -> Unit,
    onSettings: () -> Unit,
    onRefresh: () -> Unit,
    online: Boolean = true,
    // 목록 맨 위에 붙는 추가 영역 슬롯. 기본값은 빈 영역이다.
    top: @Composable () -> Unit = {},
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.list_title).keepAll()) },
                actions = {
                    TextButton(
                        onClick = onRefresh,
                        modifier = Modifier.heightIn(min = Sizes.touch),
                    ) { Text(stringResource(R.string.refresh).keepAll()) }
                    TextButton(
                        onClick = onSettings,
                        modifier = Modifier.heightIn(min = Sizes.touch),
                    ) { Text(stringResource(R.string.settings).keepAll()) }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(horizontal = Space.x4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's top slot is drawn before the offline banner and the pending count, so
            // anything placed there sits first under the app bar.
            top()
            if (!online) {
                // The banner is a polite live region, so accessibility services announce it when
                // it appears without interrupting current speech.
                Text(
                    stringResource(R.string.offline_banner).keepAll(),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth()
                        .padding(vertical = Space.x1)
                        .background(MaterialTheme.colorScheme.errorContainer, Radius.notice)
                        .padding(Space.x3)
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag("offline"),
                )
            }
            // With a count of zero or less, the pending line is left out completely rather than
            // showing 0.
            if (pending > 0) {
                Text(
                    stringResource(R.string.pending_count, pending).keepAll(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = Space.x2).testTag("pending"),
                )
            }
            Button(
                onClick = onNew,
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch),
            ) { Text(stringResource(R.string.new_memo).keepAll()) }
            Spacer(Modifier.height(Space.x2))
            // The empty-list message is added on top of the LazyColumn, which is still composed
            // and simply has no items.
            if (memos.isEmpty()) {
                Text(
                    stringResource(R.string.empty_list).keepAll(),
                    modifier = Modifier.padding(vertical = Space.x6),
                )
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.x2)) {
                // Keying items by id keeps each row's state tied to its memo when the list
                // reorders. LazyColumn rejects duplicate keys, so ids must be unique within memos.
                items(memos, key = { it.id }) { memo ->
                    // 수신 시각은 기기 시간대로 포매팅한다.
                    val receivedDate = localTime(memo.createdAt)
                    // At most five tags are shown. With seven tags a through g, the text contains
                    // "a, b, c, d, e". An empty tag list gives null, and the tag line is skipped.
                    val tagsText = if (memo.tags.isEmpty()) null
                        else stringResource(
                            R.string.list_tags,
                            memo.tags.take(5).joinToString(", "),
                        ).keepAll()
                    val pendingLabel = if (memo.pending)
                        stringResource(R.string.pending_marker).keepAll() else ""
                    // The spoken summary picks the photo format when memo.photo is set. Its
                    // arguments follow a fixed order: pin marker, body, date, received time,
                    // pending label, tags. Absent parts are passed as empty strings, so each
                    // format string must take all six arguments.
                    val fullLabel = stringResource(
                        if (memo.photo != null) R.string.list_item_full_photo
                        else R.string.list_item_full,
                        if (memo.pinned) stringResource(R.string.pin_marker) else "",
                        memo.body.truncated(),
                        memo.date,
                        receivedDate,
                        pendingLabel,
                        tagsText ?: "",
                    )
                    // The card gets the combined summary as its content description, so it is read
                    // out as one labelled clickable element that opens the memo.
                    OutlinedCard(
                        onClick = { onOpen(memo) },
                        modifier = Modifier.fillMaxWidth()
                            .semantics { contentDescription = fullLabel },
                    ) {
                        Column(Modifier.padding(Space.x4)) {
                            Row {
                                // The visible title puts the pin marker first and the photo marker
                                // second, each followed by a space, then the body. It is cut to
                                // two lines with an ellipsis.
                                Text(
                                    buildString {
                                        if (memo.pinned) {
                                            append(stringResource(R.string.pin_marker))
                                            append(" ")
                                        }
                                        if (memo.photo != null) {
                                            append(stringResource(R.string.photo_marker))
                                            append(" ")
                                        }
                                        append(memo.body.truncated())
                                    }.keepAll(),
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The metadata line is the date, then the optional binge and pending
                            // markers, then " · " and the received-time text. An unpinned, synced
                            // memo shows just the date and the received part.
                            Text(
                                buildString {
                                    append(memo.date)
                                    if (memo.binge) append(" ").append(
                                        stringResource(R.string.list_binge),
                                    )
                                    if (memo.pending) append(" ").append(
                                        stringResource(R.string.list_pending),
                                    )
                                    append(" · ")
                                    append(
                                        stringResource(R.string.memo_list_received, receivedDate),
                                    )
                                },
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Only shown when the memo has tags, kept to one line.
                            if (tagsText != null) {
                                Text(
                                    tagsText,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * onDelete is nullable. When null, the delete button is not drawn, which callers can use for new
 * memos.
 */
@Composable
fun EditScreen(
    initial: MemoEntity?,
    photoLabel: String?,
    error: String?,
    onPickPhoto: () -> Unit,
    onSave: (String, Boolean, List<String>) -> Unit,
    onDelete: (() -> Unit)?,
    onBack: () -> Unit,
) {
    // The draft fields are remembered under the memo id. Recomposing with the same memo keeps what
    // the user typed, while switching to a different id resets all three fields from that memo. A
    // null initial starts the fields empty and unpinned.
    var text by remember(initial?.id) { mutableStateOf(initial?.body ?: "") }
    var pinned by remember(initial?.id) { mutableStateOf(initial?.pinned ?: false) }
    // Tags are edited as one comma-separated string and split back into a list only when saving.
    var tags by remember(initial?.id) { mutableStateOf(initial?.tags?.joinToString(", ") ?: "") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(
                            if (initial == null) R.string.new_memo_title else R.string.edit_memo_title,
                        ).keepAll(),
                    )
                },
                navigationIcon = {
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.heightIn(min = Sizes.touch),
                    ) { Text(stringResource(R.string.back).keepAll()) }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Space.x4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= 2000) text = it },
                label = { Text(stringResource(R.string.memo_label).keepAll()) },
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.block).testTag("memo-body"),
            )
            // The counter shows the current length against the same 2000 limit used by the field
            // above.
            Text(
                "${text.length} / 2000",
                modifier = Modifier.padding(top = Space.x1),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(Space.x2))
            OutlinedTextField(
                value = tags,
                onValueChange = { if (it.length <= 120) tags = it },
                label = { Text(stringResource(R.string.tags_label).keepAll()) },
                modifier = Modifier.fillMaxWidth().testTag("memo-tags"),
                singleLine = true,
            )
            // The whole row is the toggle target with the Switch role. The Switch has a null
            // onCheckedChange, so it only shows the state and does not take separate touch focus.
            Row(
                Modifier.fillMaxWidth().heightIn(min = Sizes.touch)
                    .toggleable(
                        value = pinned,
                        role = Role.Switch,
                        onValueChange = { pinned = it },
                    )
                    .testTag("memo-pin"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.pin_toggle).keepAll(),
                    modifier = Modifier.weight(1f),
                )
                Switch(checked = pinned, onCheckedChange = null)
            }
            Spacer(Modifier.height(Space.x3))
            OutlinedButton(
                onClick = onPickPhoto,
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch),
            ) { Text(photoLabel ?: stringResource(R.string.pick_photo)) }
            if (error != null) {
                Text(
                    error.keepAll(),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = Space.x2),
                )
            }
            Spacer(Modifier.height(Space.x4))
            // Tags are split on commas, trimmed and cleared of empty entries, so " a, ,b ," saves
            // as ["a", "b"]. Duplicates stay. Save is disabled only when the body is blank; empty
            // tags are allowed.
            Button(
                onClick = { onSave(text, pinned, tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }) },
                enabled = text.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.wideButton).testTag("save"),
            ) { Text(stringResource(R.string.save).keepAll()) }
            // The delete button appears only when a delete callback is provided.
            if (onDelete != null) {
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch).testTag("delete"),
                ) { Text(stringResource(R.string.delete_memo).keepAll()) }
            }
        }
    }
}

/** [startDeleteStep]으로 계정 삭제 확인 단계를 처음부터 열어 둘 수 있다
 *  (0: 닫힘, 1: 1차 확인, 2: 최종 확인). */
@Composable
fun SettingsScreen(
    name: String,
    provider: String,
    server: String,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    onLogoutAll: () -> Unit = {},
    message: String? = null,
    onDeleteAccount: () -> Unit = {},
    onOpenPrivacy: () -> Unit = {},
    startDeleteStep: Int = 0,
) {
    // 계정 삭제는 되돌릴 수 없다 — 실수 방지용으로 두 번 확인받는다.
    var deleteStep by remember { mutableStateOf(startDeleteStep) }
    // deleteStep is remembered without a key, so startDeleteStep sets only the first value. Later
    // changes to it are ignored while the screen stays composed. Values other than 0, 1 and 2 show
    // no dialog.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings).keepAll()) },
                navigationIcon = {
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.heightIn(min = Sizes.touch),
                    ) { Text(stringResource(R.string.back).keepAll()) }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Space.x4),
            verticalArrangement = Arrangement.spacedBy(Space.x2),
            horizontalAlignment = Alignment.Start,
        ) {
            // The provider key is turned into a display string through providerLabel. Unknown keys
            // get the generic label instead of failing.
            Text(
                stringResource(
                    R.string.login_as,
                    name,
                    stringResource(providerLabel(provider)),
                ).keepAll(),
            )
            Text(
                stringResource(R.string.server_label, server).keepAll(),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(Space.x4))
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.wideButton)
                    .testTag("logout"),
            ) { Text(stringResource(R.string.logout).keepAll()) }
            OutlinedButton(
                onClick = onLogoutAll,
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.wideButton)
                    .testTag("logout-all"),
            ) { Text(stringResource(R.string.logout_all_devices).keepAll()) }
            // The message uses the error colour whatever its content.
            if (message != null) {
                Text(
                    message.keepAll(),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(Space.x4))
            TextButton(
                onClick = onOpenPrivacy,
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch)
                    .testTag("privacy"),
            ) { Text(stringResource(R.string.open_privacy_policy).keepAll()) }
            // This button only opens the first confirmation dialog. No deletion happens until the
            // second dialog's confirm button is pressed.
            TextButton(
                onClick = { deleteStep = 1 },
                modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.touch)
                    .testTag("delete-account"),
            ) { Text(stringResource(R.string.delete_account).keepAll()) }
        }
        // In the first dialog, confirm moves to step 2. Cancel or tapping outside returns to 0, so
        // deletion needs two separate confirmations.
        if (deleteStep == 1) {
            AlertDialog(
                onDismissRequest = { deleteStep = 0 },
                title = { Text(stringResource(R.string.delete_account_title).keepAll()) },
                text = { Text(stringResource(R.string.delete_account_body).keepAll()) },
                confirmButton = {
                    TextButton(
                        onClick = { deleteStep = 2 },
                        modifier = Modifier.heightIn(min = Sizes.touch).testTag("delete-step1"),
                    ) { Text(stringResource(R.string.delete_again).keepAll()) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { deleteStep = 0 },
                        modifier = Modifier.heightIn(min = Sizes.touch),
                    ) { Text(stringResource(R.string.cancel).keepAll()) }
                },
            )
        }
        // The final confirm first resets the step to 0, which closes the dialog, and then calls
        // onDeleteAccount. Dismissing here also goes back to 0, not to step 1.
        if (deleteStep == 2) {
            AlertDialog(
                onDismissRequest = { deleteStep = 0 },
                title = { Text(stringResource(R.string.delete_account_final_title).keepAll()) },
                text = { Text(stringResource(R.string.delete_account_final_body).keepAll()) },
                confirmButton = {
                    TextButton(
                        onClick = { deleteStep = 0; onDeleteAccount() },
                        modifier = Modifier.heightIn(min = Sizes.touch).testTag("delete-step2"),
                    ) { Text(stringResource(R.string.delete_account_final_confirm).keepAll()) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { deleteStep = 0 },
                        modifier = Modifier.heightIn(min = Sizes.touch),
                    ) { Text(stringResource(R.string.cancel).keepAll()) }
                },
            )
        }
    }
}

/**
 * 업데이트가 필수일 때 보이는 전용 화면. "나중에" 우회 버튼 없이 업데이트 동작만 둔다.
 */
@Composable
fun UpdateRequiredScreen(message: String, onUpdate: () -> Unit) {
    // The content is centred and does not scroll. The only action is onUpdate, so the screen
    // offers no way back to the app.
    Column(
        Modifier.fillMaxSize().padding(Space.x6),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed title comes first, then the caller's message, then a fixed note, all above the
        // single update button.
        Text(
            stringResource(R.string.update_required).keepAll(),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("update-required"),
        )
        Spacer(Modifier.height(Space.x3))
        Text(
            message.keepAll(),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(Space.x2))
        Text(
            stringResource(R.string.update_note).keepAll(),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(Space.x6))
        Button(
            onClick = onUpdate,
            modifier = Modifier.fillMaxWidth().heightIn(min = Sizes.wideButton)
                .testTag("update-now"),
        ) { Text(stringResource(R.string.update_action).keepAll()) }
    }
}

/**
 * 선택 업데이트 안내 배너. 문구 아래에 "업데이트"/"나중에" 두 동작을 둔다.
 */
@Composable
fun UpdateSuggestedBar(message: String, onUpdate: () -> Unit, onLater: () -> Unit) {
    // Unlike the required-update screen, this is a card meant to sit inside another layout, such
    // as ListScreen's top slot. It offers both update and later actions.
    Card(
        Modifier.fillMaxWidth().padding(vertical = Space.x1)
            .testTag("update-suggested"),
    ) {
        Column(Modifier.padding(Space.x3)) {
            Text(
                message.keepAll(),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Update comes first and later second, side by side. Both buttons keep the minimum
            // touch height.
            Row {
                TextButton(
                    onClick = onUpdate,
                    modifier = Modifier.heightIn(min = Sizes.touch),
                ) { Text(stringResource(R.string.update_action).keepAll()) }
                TextButton(
                    onClick = onLater,
                    modifier = Modifier.heightIn(min = Sizes.touch).testTag("update-later"),
                ) { Text(stringResource(R.string.update_later).keepAll()) }
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive, so "Google" or an empty string maps to provider_other. The
 * recognised keys are the same six used for the login buttons.
 */
fun providerLabel(provider: String): Int = when (provider) {
    "google" -> R.string.provider_google
    "naver" -> R.string.provider_naver
    "kakao" -> R.string.provider_kakao
    "facebook" -> R.string.provider_facebook
    "line" -> R.string.provider_line
    "band" -> R.string.provider_band
    else -> R.string.provider_other
}
