package app.welrerex.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.welrerex.BuildConfig
import app.welrerex.R
import app.welrerex.draft.Draft
import app.welrerex.draft.FieldDef
import app.welrerex.record.VisitMemo

// 일지 화면 — journal_title 페이지 안에 본문을 세운다. fields·values·onValue·footer 는 생략하면
// 빈 값과 아무 일도 하지 않는 콜백이 된다.
@Composable
fun JournalScreen(
    draft: Draft,
    labels: Map<String, String>,
    memos: List<VisitMemo>,
    edits: Map<String, String>,
    onEdit: (key: String, text: String) -> Unit,
    onNext: () -> Unit,
    // 항목 키별 입력 칸 선언과 그 칸에 받아 적은 값.
    fields: Map<String, List<FieldDef>> = emptyMap(),
    values: Map<String, Map<String, String>> = emptyMap(),
    onValue: (String, String, String) -> Unit = { _, _, _ -> },
    footer: @Composable () -> Unit = {},
) {
    Page(stringResource(R.string.journal_title)) {
        // Arguments are positional, so they follow JournalBody's parameter order, not
        // JournalScreen's.
        JournalBody(draft, labels, fields, onNext, footer, values, edits, onValue, onEdit, memos)
    }
}

@Composable
private fun JournalBody(
    draft: Draft,
    labels: Map<String, String>,
    fields: Map<String, List<FieldDef>>,
    onNext: () -> Unit,
    footer: @Composable () -> Unit,
    values: Map<String, Map<String, String>>,
    edits: Map<String, String>,
    onValue: (key: String, fid: String, text: String) -> Unit,
    onEdit: (key: String, text: String) -> Unit,
    memos: List<VisitMemo>,
) {
    BodyText(stringResource(R.string.journal_frame))
    // 타이핑 진입 안내.
    BodyText(stringResource(R.string.journal_typing_lead))
    Spacer(Modifier.height(Theme.Spacing.XS))
    // Read once during composition; both click callbacks capture this value.
    val use = LocalUsage.current
    // Only a Live draft gets the one-line typing and an enabled next button; other drafts still
    // render the page read-only.
    val live = draft is Draft.Live
    // 이 Draft 키에 선언된 입력 칸.
    val decls = fields[draft.canonicalKey].orEmpty()
    // 선언된 칸이 없을 때만 한 줄 타이핑을 연다.
    if (live && decls.isEmpty()) {
        // Usage is recorded only when the build sets HOSTED_MAPPING; the text is forwarded to
        // onType either way.
        TypedEntry(
            leaving = stringResource(R.string.typed_leaving_local),
            busyLabel = stringResource(R.string.typed_map_busy),
            doneLabel = stringResource(R.string.typed_map_done),
            skipLabel = stringResource(R.string.typed_change),
            onDone = { text, onType ->
                if (BuildConfig.HOSTED_MAPPING) use.tap("input_mapping", "on_device")
                onType(text)
            }
        )
    }
    // 기록의 성격 표시 뒤에 다음 단계로 가는 버튼.
    NatureRow(
        claim = stringResource(R.string.visit_claim),
        constructed = stringResource(R.string.visit_constructed),
        absent = stringResource(R.string.journal_absent)
    )
    Spacer(Modifier.height(Theme.Spacing.S))
    // Usage is recorded before onNext, so the tap is logged even if onNext moves away from this
    // screen.
    Button(
        onClick = {
            use?.tap("journal_next", "attach_file")
            onNext()
        },
        enabled = live
    ) {
        Text(stringResource(R.string.action_journal_next))
    }
    // The caller's footer always comes last, below the next button.
    footer()
}
