package app.welrerex

import androidx.compose.runtime.State
import app.welrerex.listen.ListenUi

/** Report the current wake name. */
suspend fun reportWakeName(graph: Graph, listenUi: State<ListenUi>) {
    // The State is read once, here, so the name reported is whichever one is current when this
    // call runs.
    graph.reportWakeName(listenUi.value.name)
}
