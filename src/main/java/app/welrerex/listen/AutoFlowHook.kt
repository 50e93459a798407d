/*
 * Reports whether a directory's flag file holds the wake-confirmed line.
 */
package app.welrerex.listen

import java.io.File

// Reads the auto-flow flag file: a wake is confirmed when the file holds the
// line wake_confirmed=1.
object AutoFlowHook {
    const val FILE = "auto-flow.txt"
    const val LINE = "wake_confirmed=1"

    // A missing or unreadable file counts as not confirmed.
    fun wakeConfirmed(dir: File): Boolean = runCatching {
        // Each line is trimmed, so padded lines match but wake_confirmed=10 does not.
        File(dir, FILE).readLines().any { it.trim() == LINE }
    }.getOrDefault(false)
}
