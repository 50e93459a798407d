/*
 * Defines which failures are worth retrying, plus one shared JSON decoder that ignores unknown
 * keys.
 */
package app.welrerex.net

import java.io.IOException
import kotlinx.serialization.json.Json

const val EDGE_UNAVAILABLE = "edge_unavailable"

fun Throwable.isRetryable(): Boolean =
    this is IOException || (this is ApiException && (status >= 500 || status == 429 || code == EDGE_UNAVAILABLE))

val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
