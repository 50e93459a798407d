package app.welrerex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 방문 메모(VisitMemo의 저장 표현). textEnc만 봉인되고 나머지는 평문. */
@Entity(tableName = "visit_memos")
data class VisitMemoEntity(
    @PrimaryKey val id: String,
    val visitId: String,        // 방문 단위
    val textEnc: String,        // 봉인된 메모 본문
    val occurredAt: String,
    val source: String,
    val createdAtMs: Long,
    val hint: String? = null,   // 평문 힌트(본문 아님)
)
