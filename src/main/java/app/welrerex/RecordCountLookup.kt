package app.welrerex

/**
 * 이 환자의 기록 건수(`graph.recordStore.list(pend).size`)를 센다.
 *
 *  - 정상 카운트: `list(pend).size`.
 *  - 예외 가드: `list` 가 throw 하면 `0` 을 돌려준다.
 */
fun countRecords(graph: Graph, pend: String): Int =
    try {
        graph.recordStore.list(pend).size
    } catch (e: Throwable) {
        // Any throwable, even an Error, becomes 0, so a failed read looks like no records.
        0
    }
