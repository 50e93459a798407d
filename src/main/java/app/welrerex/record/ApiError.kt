package app.welrerex.record

/** A failed HTTP reply: the status plus the server's error code, if any. */
class ApiError(val status: Int, val code: String?) : Exception("http $status ${code ?: ""}")
