package app.welrerex.record

import app.welrerex.draft.ChoiceBook
import app.welrerex.draft.ChoiceState
import app.welrerex.draft.Choices
import app.welrerex.draft.ItemChoices
import app.welrerex.draft.Picked
import kotlinx.serialization.Serializable

/**
 * 방문 하나에 대해 저장된 기록.
 */
@Serializable
data class SavedJournal(
    val visitId: String,
    val memos: Int = 0,
    val picked: Map<String, Picked>? = null,
    val step: Int = 0,
    val edits: Map<String, String> = emptyMap(),
    val vals: Map<String, Map<String, String>> = emptyMap(),
    val flag: StatusChange? = null,
    val flagOther: String = "",
    val at: Long = 0L,
) {
    /**
     * memos, step and at are not checked, so a journal holding only those still counts as empty;
     * an empty but non-null picked map does not.
     */
    val empty: Boolean
        get() = picked == null && edits.isEmpty() && vals.isEmpty() && flag == null && flagOther.isEmpty()

    /** 저장된 선택본을 그대로 상태로 만든다. 선택본이 없으면 null. */
    fun choice(): ChoiceState? = picked?.let { ChoiceState(visitId, it, step) }

    /** 저장된 선택본을 주어진 도감에 맞춰 옮겨 읽는다. 도감에 없는 항목은 텍스트 항목으로 본다. */
    fun choice(book: ChoiceBook): ChoiceState? = picked?.let {
        // Every saved id is kept and passes through migrate, even ones absent from the book. Step
        // is carried over unchanged and is not checked against the book.
        ChoiceState(visitId, it.mapValues { (id, p) -> Choices.migrate(book.items[id] ?: ItemChoices("text"), p, book.words) }, step)
    }
}
