/*
 * Turns voice-scene failures into stat names and short value strings. isFail sorts events by kind
 * and name. outValue and switchValue join a cleaned screen name with clamped counters. entersVoice
 * and leavesVoice detect moving into or out of microphone input, either through input.voice or
 * through InputMode.micOn.
 */
package app.welrerex.record

import app.welrerex.draft.InputMode

/**
 * 音声場面の失敗を統計 name / 値へ畳む純ロジック。
 */
object VoiceFail {
    const val CFB_SAID = "cfb_said"

    const val CFB_MISS = "cfb_miss"

    const val SWITCH = "switch_fail"

    const val BLOCK = "voice_block"

    const val OUT = "switch_out"

    /**
     * 音声場面の失敗名か。pick_miss は値が "late" のときだけ失敗に数えない。
     */
    fun isFail(kind: String, name: String, value: String? = null): Boolean =
        (kind == "voice" && name in VOICE &&
            (name != "pick_miss" || value != "late")) ||
            (kind == "error" && name == "voice_off")

    /**
     * Lookup used by isFail only when kind is "voice"; "cfb_miss" here equals CFB_MISS.
     */
    private val VOICE = setOf(
        "pick_miss",
        "other_miss",
        "memo_missed",
        "cmd_miss",
        "cmd_unclear",
        "cfb_miss",
    )

    /**
     * 局面離脱値: 場面名 (最大 20 文字) + 秒 (負なら省略、上限 86400) + 失敗数 (0〜99)。
     */
    fun outValue(screen: String, seconds: Long, fails: Int): String {
        // Truncation comes after cleaning, so the 20-character limit applies to the cleaned form.
        val name = UsageLog.cleanName(screen).take(20)
        // For example, the cleaned name "home" with 90000 seconds and 150 fails gives
        // "home.t86400.f99"; negative seconds drop the .t part.
        return name +
            (if (seconds >= 0) ".t${seconds.coerceAtMost(86_400)}" else "") +
            ".f${fails.coerceIn(0, 99)}"
    }

    /** 音声入力へ入るか、マイクのない入力からマイクのある入力へ切り替える。 */
    fun entersVoice(was: String?, to: String): Boolean =
        (to == "input.voice" && was != to) ||
            (!InputMode.micOn(was) && InputMode.micOn(to))

    /** 音声入力から離れるか、マイクのある入力からマイクのない入力へ切り替える。 */
    fun leavesVoice(was: String?, to: String): Boolean =
        (was == "input.voice" && to != was) || (InputMode.micOn(was) && !InputMode.micOn(to))

    /** 切替局面値: 場面名 + 失敗数 (0〜99)。 */
    fun switchValue(screen: String, fails: Int): String =
        "${UsageLog.cleanName(screen)}.f${fails.coerceIn(0, 99)}"
}
