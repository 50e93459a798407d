package app.welrerex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
    Spacer(Modifier.height(Space.x1))
    // Read once during composition; both click callbacks capture this value.
    val use = LocalUsage.current
    // 기록의 성격 표시 뒤에 다음 단계로 가는 버튼.
    NatureRow(
        claim = stringResource(R.string.visit_claim),
        constructed = stringResource(R.string.visit_constructed),
        absent = stringResource(R.string.journal_absent)
    )
    Spacer(Modifier.height(Space.x2))
    // Usage is recorded before onNext, so the tap is logged even if onNext moves away from this
    // screen.
    Button(
        onClick = {
            use.tap("journal_next", "attach_file")
            onNext()
        },
    ) {
        Text(stringResource(R.string.action_journal_next))
    }
    // The caller's footer always comes last, below the next button.
    footer()
}

@Composable
private fun BodyText(text: String) = Text(text)

// 기록의 성격 세 가지 — 직접 본 것, 미루어 짐작한 것, 없음.
@Composable
private fun NatureRow(claim: String, constructed: String, absent: String) = Row(horizontalArrangement = Arrangement.spacedBy(Space.x2)) {
    Text(claim)
    Text(constructed)
    Text(absent)
}
