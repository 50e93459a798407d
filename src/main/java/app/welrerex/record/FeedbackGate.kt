/*
 * Checks feedback before sending: the trimmed text must be non-empty, and when askWork is true the
 * work pick must be answered.
 */
package app.welrerex.record

import app.welrerex.draft.WorkPick

/**
 * 反馈写入门禁：检查正文和工作选择是否齐全，并限制正文长度。
 */
object FeedbackGate {
  const val MAX = 900
  const val NEED_WORK = "work"
  const val NEED_TEXT = "text"

  fun canSend(text: String): Boolean = text.trim().isNotEmpty()

  fun canSend(text: String, askWork: Boolean, pick: WorkPick?): Boolean =
    canSend(text) && (!askWork || pick?.answered == true)

  /**
   * Lists work before text, so blank text with an unanswered required pick gives [work, text].
   */
  fun missing(text: String, askWork: Boolean, pick: WorkPick?): List<String> =
    listOfNotNull(
      NEED_WORK.takeIf { askWork && pick?.answered != true },
      NEED_TEXT.takeUnless { canSend(text) },
    )

  /**
   * Skipping is refused on the first pass whatever the pick.
   */
  fun canSkip(first: Boolean, askWork: Boolean, pick: WorkPick?): Boolean =
    !first && (!askWork || pick?.answered == true)

  fun clean(text: String): String = text.trim().take(MAX)

  /**
   * Counts code points of the trimmed, capped text, so "  ab " gives len2.
   */
  fun lenValue(text: String): String = "len${clean(text).codePointCount(0, clean(text).length)}"
}
