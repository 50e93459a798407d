package app.welrerex.push

/**
 * Provides this device's push token, or null when there is no provider.
 */
interface PushTokenSource {
    /**
     * Suspends, so call it from a coroutine; null means no token.
     */
    suspend fun token(): String?
}
