package app.welrerex.net

import kotlinx.serialization.Serializable

/**
 * Wire shape holding a single accepted count, decodable within this module.
 */
@Serializable internal data class AcceptedDto(val accepted: Int)
