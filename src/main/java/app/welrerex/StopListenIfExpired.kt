package app.welrerex

import app.welrerex.listen.ListenService

/** If the room expired, stop the listen service. */
internal fun stopListenIfExpired(graph: Graph, activity: RecordActivity) { if (graph.sweepExpired()) ListenService.stop(activity) }
