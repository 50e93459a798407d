package app.welrerex.net

import kotlinx.serialization.Serializable

// Counts of records removed by an account deletion
@Serializable
data class DeletedDto(val memos: Int, val files: Int, val sessions: Int)
