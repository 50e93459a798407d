/*
 * Suspends the caller until replyDone completes, then returns its string.
 */
package app.welrerex.listen

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitReply(replyDone: CompletableDeferred<String>) = replyDone.await()
