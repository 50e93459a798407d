package app.welrerex.draft

import kotlinx.serialization.Serializable

/** A question to be asked about one item of the draft. */
@Serializable
data class DraftAsk(
    val item: String,
    val question: String,
)
