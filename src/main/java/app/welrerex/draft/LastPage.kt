package app.welrerex.draft

/*
 * 마지막 페이지가 어떤 질문들을 달아야 하는지를 고르는 순수 함수다.
 *
 * 무엇을 다루나:
 *  - work: 근무 시간을 아직 받지 않았을 때만 단다.
 *  - easy/cycle: 항상 단다.
 *  - share: 기본값이 켬이라 항상 단다.
 *  - fit: 근무 시간을 받았고 fitOn일 때만 단다.
 *  - tail: 근무 시간을 아직 받지 않았을 때만 단다.
 *
 * LastPage는 "어떤 질문을 달지"만 정하고, 실제로 묻고 저장하는 것은 호출자가 한다.
 */
object LastPage {

    /** 달아야 할 질문 맵. */
    data class Ask(
        val work: Boolean = false,
        val easy: Boolean = false,
        val cycle: Boolean = false,
        // 가족 공유는 기본 켬.
        val share: Boolean = true,
        val fit: Boolean = false,
        val tail: Boolean = false
    )

    /**
     * 순수 함수다.
     * easy/cycle/share는 항상 true다. work와 tail은 근무 시간을 아직 받지 않았을 때 true다.
     * fit은 workAnswered && fitOn이다.
     */
    fun ask(workAnswered: Boolean, fitOn: Boolean): Ask = Ask(
        work = !workAnswered,
        easy = true,
        cycle = true,
        fit = workAnswered && fitOn,
        tail = !workAnswered,
    )

    /** 스토어 상태를 직접 읽는 편의 오버로드. 근무 응답 여부와 fit 플래그를 읽어 넘긴다. */
    fun ask(store: SetupStore): Ask = ask(store.workAnswered, store.fit)
}
