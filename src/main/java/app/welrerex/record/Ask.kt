package app.welrerex.record

/** Which mic ask, if any, is pending. */
enum class Ask { NONE, CONFIRM, SEND }
