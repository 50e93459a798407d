/*
 * Hands the caregiver_id from a ConsentStatus to the graph to adopt when invoked.
 */
package app.welrerex

import app.welrerex.record.ConsentStatus

internal class AdoptCaregiver(
    private val graph: Graph,
    private val cst: ConsentStatus,
) {
    suspend operator fun invoke() {
        graph.adoptCaregiverId(cst.caregiver_id)
    }
}
