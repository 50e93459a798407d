/*
 * Supports a feedback form's tap handlers: small read/write wrappers over Compose state holders,
 * and handlers that log a usage tap and then update that state. The rating, dictation flags and
 * free text live in caller-owned holders, so star labels, star taps, dictation and send must all
 * be given the same holders to stay in step.
 */
package app.welrerex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.welrerex.record.TapKeys

private fun readPicks(picks: MutableState<Set<String>>): Set<String> {
    return picks.value
}

private fun writePicks(picks: MutableState<Set<String>>, set: Set<String>) {
    picks.value = set
}

private fun readOther(other: MutableState<String>): String {
    return other.value
}

private fun writeOther(other: MutableState<String>, value: String) {
    other.value = value
}

private fun readStars(stars: MutableIntState): Int {
    return stars.intValue
}

private fun writeStars(stars: MutableIntState, value: Int) {
    stars.intValue = value
}

private fun readDictating(dictating: MutableState<Boolean>): Boolean {
    return dictating.value
}

private fun writeDictating(dictating: MutableState<Boolean>, value: Boolean) {
    dictating.value = value
}

private fun readMissed(missed: MutableState<Boolean>): Boolean {
    return missed.value
}

private fun writeMissed(missed: MutableState<Boolean>, value: Boolean) {
    missed.value = value
}

// Starts dictation; a blank or missing result marks the attempt as missed, otherwise it is appended.
private fun dictateTap(
  use: UsageSink,
  onDictate: (onResult: (String?) -> Unit) -> Unit,
  dictating: MutableState<Boolean>,
  missed: MutableState<Boolean>,
  other: MutableState<String>
) {
  tap(use, "feedback_voice")
  // Dictating is set and any earlier miss is cleared before onDictate runs, so a previous failure
  // is not shown during a new attempt.
  writeDictating(dictating, true)
  writeMissed(missed, false)
  onDictate { said ->
    writeDictating(dictating, false)
    if (said.isNullOrBlank()) writeMissed(missed, true) else writeOther(other, appendSaid(readOther(other), said))
  }
}

private fun starTap(use: UsageSink, n: Int, stars: MutableIntState) {
  // The chosen star is logged before it is stored.
  tap(use, "feedback_star", TapKeys.star(n))
  writeStars(stars, n)
}

@Composable
private fun RowScope.starLabel(n: Int, stars: MutableIntState) {
  // A label is filled when its position is at or below the rating: with a rating of 3, labels 1 to
  // 3 are filled and higher ones are hollow.
  Text(if (n <= readStars(stars)) "★" else "☆", style = MaterialTheme.typography.titleLarge)
}

// A rating of zero is sent as no rating.
private fun sendTap(onSend: (String, Int?) -> Unit, text: String, stars: MutableIntState) {
  val count = readStars(stars)
  // Negative counts are also sent as null: 0 or -1 gives null, and 4 gives 4.
  onSend(text, if (count > 0) count else null)
}
