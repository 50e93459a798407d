package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * Wire shape holding a single accepted count, decodable only within this file.
 */
@Serializable private data class AcceptedDto(val accepted: Int)
