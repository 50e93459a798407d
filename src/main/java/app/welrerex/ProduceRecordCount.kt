package app.welrerex

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `produceState` 블록에서 기록 건수를 채운다.
 *
 *  - pending 이 null 이면 바로 `value = 0`.
 *  - 그 외에는 `withContext(Dispatchers.IO)` 안에서 [countRecords] 를 실행한다.
 */
internal suspend fun ProduceStateScope<Int>.produceRecordCount(graph: Graph, pend: String?) {
    // A null pend gives 0 without dispatching; otherwise the store is read on the IO pool, off the
    // composition thread.
    value = if (pend == null) 0 else withContext(Dispatchers.IO) { countRecords(graph, pend) }
}
