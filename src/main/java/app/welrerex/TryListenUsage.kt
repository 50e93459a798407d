/*
 * Passes the fixed usage key "record" to the graph's usage call.
 */
package app.welrerex

internal fun tryListenUsage(graph: Graph) = graph.usage("record")
