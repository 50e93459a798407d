package app.welrerex.ui

import app.welrerex.draft.InputMode
import app.welrerex.draft.Practice

// 연습 UI 상태 한 덩어리 — justDone 은 호스트(콜러)가 넘겨준다. of()는 순수 판정식.
data class PracticeUi(val state: Practice.State) {
    companion object {
        /**
         * Null unless practice is needed, or it is done, just finished and the mic is on.
         */
        fun of(mode: String?, s: Practice.State, justDone: Boolean): PracticeUi? =
            if (!Practice.needs(mode, s) && !(s.done && justDone && InputMode.micOn(mode))) null else PracticeUi(s)
    }
}
