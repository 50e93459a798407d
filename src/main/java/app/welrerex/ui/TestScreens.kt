package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.welrerex.R
import app.welrerex.record.KeepRules
import app.welrerex.record.RoomCode
import app.welrerex.record.RoomInfo

private val Tall = Modifier.fillMaxWidth().heightIn(min = Sizes.Tall)

const val FEEDBACK_MAX = 900

@Composable
private fun Page(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberSaidScroll())
            .padding(Space.X5),
        verticalArrangement = Arrangement.spacedBy(Space.X3h),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

@Composable
fun RoomScreen(
    busy: Boolean,
    error: String?,
    room: String = "테스트1",
    onEnter: (nickname: String, phone: String, name: String, consent: Boolean, ageConfirmed: Boolean) -> Unit,
    onInvite: () -> Unit,
    info: RoomInfo? = null,
    onCode: (String) -> Unit = {},
) {
    var phone by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // Keyed on info, so a consent tick is cleared whenever the room info changes and never carries
    // over to another room; ageConfirmed is not reset this way.
    var consent by remember(info) { mutableStateOf(false) }
    var ageConfirmed by remember { mutableStateOf(false) }
    // 새 등록은 보호자 동의를 여기서 받고, 기존방 합류는 동의를 받지 않는다.
    val needConsent = KeepRules.canConsent(info)
    val resolvedRoom = RoomCode.resolve(room)
    // Runs once per distinct resolved code rather than on every recomposition, so the caller hears
    // the code on first show and after each change.
    LaunchedEffect(resolvedRoom) { onCode(resolvedRoom) }
    // Entry needs exactly four characters of phone tail plus a nickname that RoomName.ok accepts;
    // an empty field keeps the button off.
    val phoneOk = phone.length == 4 && RoomName.ok(nickname)
    // 사용 가능 여부는 CompositionLocal에서 읽는다.
    val canUse = LocalUsage.current
    // 등록 중엔 기록 시작 동의를 같은 자리에서 묻는다.
    Page(stringResource(R.string.room_title)) {
        TrackingOnLater(
            joinedName = resolvedRoom,
            canInvite = canUse,
            consent = consent,
            onConsentChange = { consent = it },
            ageConfirmed = ageConfirmed,
            onAgeConfirmedChange = { ageConfirmed = it },
            needConsent = needConsent,
            value = resolvedRoom,
            valueEditable = info?.active == true && needConsent,
            onCode = { if (info?.active != true) onCode(RoomCode.normalize(it)) },
        )
        if (needConsent) ConsentCheck(consent) { consent = it }
        if (needConsent) AgeCheck(ageConfirmed) { ageConfirmed = it }
        // Both ticks are required only when consent applies; joining without consent is never
        // blocked here.
        val consentBlocked = needConsent && (!consent || !ageConfirmed)
        // Disabled while busy, so a pending entry cannot be sent a second time.
        PrimaryButton(
            if (needConsent) stringResource(R.string.room_consent_and_create) else stringResource(R.string.room_enter),
            { onEnter(nickname, phone, resolvedRoom, consent, ageConfirmed) },
            modifier = Tall, enabled = !busy && phoneOk && !consentBlocked,
        )
        // A null or empty error shows nothing.
        if (!error.isNullOrEmpty()) Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        Text(
            stringResource(R.string.room_phone_help), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LabeledField(stringResource(R.string.room_nickname), nickname, { nickname = it },
            stringResource(R.string.room_nickname_hint))
        Text(stringResource(R.string.room_nickname_help),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Every edit passes through KeepRules.phoneKey before it is stored, so phoneOk checks the
        // filtered value, not the raw input.
        LabeledField(stringResource(R.string.room_phone_tail), phone, { phone = KeepRules.phoneKey(it) }, "1234")
        if (info != null) Text(if (info.active) stringResource(R.string.room_join_into) else stringResource(R.string.room_join_new),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
