/*
 * Serializable medication setup; SetupRules.clean falls back to count when a row count isn't in
 * counts.
 */
package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * SetupRules.book drops rows listed in three when fewer than 5 medication rows are chosen.
 */
@Serializable
data class SetupMedication(
    val item: String = "medication",
    val three: List<String> = emptyList(),
    val counts: List<Int> = listOf(3, 5),
    val count: Int = 3,
)
