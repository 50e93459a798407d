package app.welrerex

import app.welrerex.record.TestStatus

/**
 * Probes the test status. Returns the probed status, or null when the
 * call fails.
 */
internal fun fetchFreshStatus(graph: Graph): TestStatus? = runCatching {
    // Any exception from the probe becomes null, so callers keep their current status.
    graph.testOps.status()
}.getOrNull()
