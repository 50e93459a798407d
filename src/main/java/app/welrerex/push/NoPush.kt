package app.welrerex.push

/** Push token source without a provider; always yields null. */
object NoPush : PushTokenSource {
    /**
     * Always null, the same result as having no push provider.
     */
    override suspend fun token(): String? = null
}
