package app.welrerex.record

/** The outcome of a feedback submit. */
enum class FeedbackResult { SENT, REFUSED, GONE, QUEUED }
