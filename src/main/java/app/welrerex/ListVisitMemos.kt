package app.welrerex

import app.welrerex.record.VisitMemo

/**
 * The current visit's memos from the record store.
 */
internal fun listVisitMemos(graph: Graph, v: Step.Visit): List<VisitMemo> =
    graph.recordStore.list(v.visitId)
