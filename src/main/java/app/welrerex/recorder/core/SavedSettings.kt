package app.welrerex.recorder.core

/**
 * 설정을 `키=값` 줄 텍스트로 보관하는 포맷이야.
 *
 * - [fixedThr]: `null` = 자동 보정, 아니면 수동 기준. [decode]는 1~100만 받고 20으로 상한.
 * - [mode]·[reopen]: [decode]의 미지 값은 기본값.
 * - [voice]: 음성 식별자 — `Regex("[a-z0-9_]{1,40}")`. [decode]에서 불합격은 기본값.
 * - [dingGapMs]: [decode]는 200~2000만 받고, 범위 밖은 기본값.
 * - [engine]/[slide]: `[A-Z]{1,20}`만 수용, 그 외 기본값.
 * - [name]: [WakeName] 불합격은 기본값.
 */
data class SavedSettings(
    val name: String = WakeName.DEFAULT,
    val fixedThr: Double? = 15.0,
    val mode: ResponseMode = ResponseMode.DING_AND_SCREEN,
    val engine: String = "TEMPLATE",
    val slide: String = "FRONT",
    val handoff: Boolean = true,
    val bias: Boolean = false,
    val templates: Int = 0,
    val reopen: ReopenMode = ReopenMode.RECREATE,
    val dingGapMs: Int = 250,
    val voice: String = VoicePack.DEFAULT_VOICE,
    val vibrate: Boolean = true,
    // 캘리브레이션 확정 플래그(`cal` 키로 보관)
    val confirmed: Boolean = false,
    // [decode]에서 [ReadRule.rate]로 정리된 값
    val rate: Float = 1.0f,
) {
    /**
     * 캘리브만 되돌린 사본 — 임계값과 [confirmed]만 기본값으로 돌리고 나머지는 그대로 둔다.
     */
    fun uncalibrated() = copy(fixedThr = SavedSettings().fixedThr, confirmed = false)

    /**
     * Writes one key per line in the names decode reads back; a value containing a line break
     * would split into separate lines on decode.
     */
    fun encode(): String = buildString {
        appendLine("v=1")
        appendLine("name=$name")
        // Null is written as "auto", which decode maps back to null, whereas a missing "thr" key
        // yields the default 15.0.
        appendLine("thr=${fixedThr ?: "auto"}")
        appendLine("mode=${mode.name}")
        appendLine("engine=$engine")
        appendLine("slide=$slide")
        appendLine("handoff=$handoff")
        appendLine("bias=$bias")
        appendLine("templates=$templates")
        appendLine("reopen=${reopen.name}")
        appendLine("dingGap=$dingGapMs")
        appendLine("voice=$voice")
        appendLine("vibrate=$vibrate")
        appendLine("cal=$confirmed")
        appendLine("rate=$rate")
    }

    companion object {
        /** [dingGapMs] 하한. */
        const val DING_GAP_MIN = 200

        /** 음성 식별자 합격형 — [decode]의 판정. */
        val VOICE_ID = Regex("[a-z0-9_]{1,40}")

        /**
         * Null or blank text gives all defaults. Each field falls back on its own, so one bad line
         * never discards the others.
         */
        fun decode(text: String?): SavedSettings {
            val d = SavedSettings()
            if (text.isNullOrBlank()) return d
            val kv = text.lines().mapNotNull {
                // Splits at the first '=', so later '=' stay in the value. Lines without '=' or
                // with an empty key are dropped, and for duplicate keys toMap keeps the last.
                val i = it.indexOf('='); if (i > 0) it.substring(0, i).trim() to it.substring(i + 1).trim() else null
            }.toMap()
            return SavedSettings(
                name = kv["name"]?.let(WakeName::check)?.takeIf { it.ok }?.name ?: d.name,
                // 1~100 범위만 받고 20으로 상한
                fixedThr = when (val t = kv["thr"]) {
                    // For example, thr=50 becomes 20.0, while thr=0.5 or thr=abc gives the default
                    // 15.0.
                    null -> d.fixedThr
                    "auto" -> null
                    else -> t.toDoubleOrNull()?.takeIf { it in 1.0..100.0 }
                        ?.coerceAtMost(20.0) ?: d.fixedThr
                },
                mode = kv["mode"]?.let { m -> ResponseMode.entries.find { it.name == m } } ?: d.mode,
                engine = kv["engine"]?.takeIf { it.matches(Regex("[A-Z]{1,20}")) } ?: d.engine,
                slide = kv["slide"]?.takeIf { it.matches(Regex("[A-Z]{1,20}")) } ?: d.slide,
                handoff = kv["handoff"]?.toBooleanStrictOrNull() ?: d.handoff,
                bias = kv["bias"]?.toBooleanStrictOrNull() ?: d.bias,
                templates = kv["templates"]?.toIntOrNull()?.takeIf { it in 0..100 } ?: d.templates,
                reopen = kv["reopen"]?.let { m -> ReopenMode.entries.find { it.name == m } } ?: d.reopen,
                dingGapMs = kv["dingGap"]?.toIntOrNull()?.takeIf { it in DING_GAP_MIN..2000 } ?: d.dingGapMs,
                // [VOICE_ID] 합격형만
                voice = kv["voice"]?.takeIf { VOICE_ID.matches(it) } ?: d.voice,
                vibrate = kv["vibrate"]?.toBooleanStrictOrNull() ?: d.vibrate,
                confirmed = kv["cal"]?.toBooleanStrictOrNull() ?: d.confirmed,
                rate = ReadRule.rate(kv["rate"]?.toFloatOrNull()),
            )
        }
    }
}
