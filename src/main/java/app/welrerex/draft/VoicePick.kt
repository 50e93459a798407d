package app.welrerex.draft

import app.welrerex.record.CareWords

/** 옮겨 적은 말을 선택기 항목 인덱스나 시각으로 바꾸는 순수 로직. */
object VoicePick {

    const val NO_WORD = "no_word"
    const val NO_SOUND = "no_sound"
    const val LATE = "late"

    /** 화면 올린 직후 이 창 안의 마이크는 우발 탭으로 본다. */
    const val AFTER_SCREEN_MS = 1500L

    /**
     * 옮겨 적은 말을 항목 라벨 중 하나로 짚는다. 단계 순서가 곧 우선순위:
     * 1) 직접 일치·포함·1글자 항목+조사 – 긴 쪽 우선 2) 동의어 묶음(꼬리 조사 허용)
     * 3) 말이 어느 라벨도 품지 않으면, 말을 품은 더 긴 라벨이 하나뿐일 때 그것.
     */
    fun match(said: String, labels: List<String>, same: List<List<String>> = emptyList()): Int? {
        // Said text and labels go through the same normalize-then-key path, so their keys compare
        // directly.
        val s = CareWords.key(VoiceNumbers.normalize(said))
        if (s.isEmpty()) return null
        val keys = labels.map { CareWords.key(VoiceNumbers.normalize(it)) }
        direct(s, keys)?.let { return it }
        same.firstNotNullOfOrNull { group ->
            val g = group.map { CareWords.key(VoiceNumbers.normalize(it)) }.toSet()
            // Said text must be longer than the tail, so a bare tail never strips down to an empty
            // key.
            val eq = s in g || TAILS.any { t -> s.length > t.length && s.endsWith(t) && s.dropLast(t.length) in g }
            if (!eq) return@firstNotNullOfOrNull null
            // Two labels in the same group make the answer ambiguous, so this gives null and the
            // next group is tried.
            keys.indices.singleOrNull { keys[it] in g }
        }?.let { return it }
        // Reached only when no label key sits inside the said text. Two characters are required so
        // a single syllable cannot pick a longer label.
        if (s.length >= 2 && keys.none { it.isNotEmpty() && it in s }) {
            return keys.indices.singleOrNull { keys[it].length > s.length && s in keys[it] }
        }
        return null
    }

    /** 설정 화면에서 확인을 마쳤고 깨우기 단계가 아니며 건반 입력이 아니면 다시 듣는다. */
    fun setupListen(setupScreen: Boolean, wakeStage: Boolean, confirmed: Boolean, input: String?): Boolean =
        setupScreen && !wakeStage && confirmed && input != InputMode.KEYBOARD

    /** 정규화 후 완전히 같은 유일한 항목(말이 두 글자 이상일 때만). */
    fun exact(said: String, labels: List<String>): Int? {
        val s = CareWords.key(VoiceNumbers.normalize(said)).takeIf { it.length >= 2 } ?: return null
        return labels.indices.singleOrNull { CareWords.key(VoiceNumbers.normalize(labels[it])) == s }
    }

    /** 화면이 뜬 뒤 AFTER_SCREEN_MS 안이면 너무 이르다. */
    fun tooSoon(sinceScreenMs: Long): Boolean = sinceScreenMs in 0L until AFTER_SCREEN_MS

    private val TAILS = listOf("입니다", "이에요", "예요", "이요", "으로", "요", "자", "성", "로")

    /** 직접 포함 후보 중 긴 라벨이 이기고, 같은 점수의 서로 다른 항목이 겹치면 인식 실패다. */
    private fun direct(s: String, keys: List<String>): Int? {
        val hits = keys.mapIndexedNotNull { i, k ->
            when {
                k.isEmpty() -> null
                // The +100 makes an exact match beat any containment. Said "아침약" scores 103 on
                // label "아침약" and 2 on label "아침".
                s == k -> i to k.length + 100
                // A one-letter label counts only when followed by a known tail, never on bare
                // containment.
                k.length == 1 -> if (TAILS.any { s == k + it }) i to 1 else null
                k in s -> i to k.length
                else -> null
            }
        }
        val top = hits.maxOfOrNull { it.second } ?: return null
        // A tie between different labels at the top score gives null.
        return hits.filter { it.second == top }.map { it.first }.singleOrNull()
    }

    /** SpeechRecognizer 오류 코드를 사유 문자열로 – 코드가 없거나 0 이하면 no_sound. */
    fun sttError(code: Int?): String =
        if (code != null && code > 0) "stt_${code.coerceIn(1, 99)}" else NO_SOUND

    /** 스크롤 목표 위치(px) – 뷰포트 80%씩, 0..max 로 클램프. 뷰포트가 0 이하면 750 을 쓴다. */
    fun scrollTo(now: Int, max: Int, viewport: Int, down: Boolean): Int {
        val step = (if (viewport > 0) viewport else 750) * 0.8f
        return (now + if (down) step.toInt() else -step.toInt()).coerceIn(0, maxOf(max, 0))
    }

    /**
     * 한글 수사 + '시'를 숫자 시로 바꾼다. 긴 낱말이 앞에 있어 '열두'가 '열'보다 먼저 맞는다.
     * '시간'과 다른 한글 뒤에 붙은 수사는 바꾸지 않는다.
     */
    private val HOUR_WORDS: List<Pair<String, Int>> = listOf(
        "스물네" to 24, "스물세" to 23, "스물두" to 22, "스물한" to 21, "스무" to 20,
        "열아홉" to 19, "열여덟" to 18, "열일곱" to 17, "열여섯" to 16, "열다섯" to 15,
        "열네" to 14, "열세" to 13, "열두" to 12, "열한" to 11, "열" to 10,
        "아홉" to 9, "여덟" to 8, "일곱" to 7, "여섯" to 6, "다섯" to 5,
        "네" to 4, "세" to 3, "두" to 2, "한" to 1,
    )
    private val HOUR_RE = Regex(
        "(?<![가-힣])(${HOUR_WORDS.joinToString("|") { it.first }})\\s*시(?!간)"
    )
    fun clockWords(said: String): String = HOUR_RE.replace(VoiceNumbers.normalize(said)) { m ->
        "${HOUR_WORDS.first { it.first == m.groupValues[1] }.second}시"
    }

    /** 시각이 하나뿐인 말 – 뒤에 '까지'가 있으면 to, '부터'가 있으면 from, 없으면 null. */
    fun workOne(said: String): Pair<ClockPick, String?>? {
        val s = clockWords(said)   // '네 시에' -> '4시에'
        val ms = CLOCK.findAll(s).toList().takeIf { it.size == 1 } ?: return null
        val c = one(ms[0], null) ?: return null
        // Text after the single time decides whether it is a start or an end.
        val tail = s.substring(ms[0].range.last + 1)
        return c to when { "까지" in tail -> "to"; "부터" in tail -> "from"; else -> null }
    }

    /**
     * A two-time span wins. A lone time with no 까지/부터 fills only the third slot.
     */
    fun workSaid(said: String): Triple<ClockPick?, ClockPick?, ClockPick?>? = workSpan(clockWords(said))?.let { (a, b) -> Triple(a, b, null) }
        ?: workOne(said)?.let { (c, side) ->
            when (side) { "from" -> Triple(c, null, null); "to" -> Triple(null, c, null); else -> Triple(null, null, c) }
        }

    /** 때 낱말(선택), 시, 그리고 선택적인 'N분' 또는 '반'. '시간'은 시각으로 보지 않는다. */
    private val CLOCK =
        Regex("(오전|오후|아침|저녁|밤|낮)?\\s*(\\d{1,2})\\s*시(?!간)\\s*(?:(\\d{1,2})\\s*분|(반))?")

    private fun one(m: MatchResult, after: Int?): ClockPick? {
        val h = m.groupValues[2].toIntOrNull() ?: return null
        val min = when {
            // '반' means half past, so 30 minutes.
            m.groupValues[4].isNotEmpty() -> 30
            m.groupValues[3].isNotEmpty() -> m.groupValues[3].toIntOrNull() ?: return null
            else -> 0
        }
        // ClockPick 이 허용하는 분만 받는다.
        if (min !in ClockPick.MINUTES) return null
        val word = m.groupValues[1]
        // 13 to 24 with no time-of-day word is read as 24-hour time. 18시 30분 gives 1110, and 24시
        // wraps to 0.
        if (h in 13..24 && word.isEmpty()) return ClockPick.of(h % 24 * 60 + min)
        // With a first time, a bare hour becomes pm when its morning reading is not later than
        // that time. After 600, 3시 gives 180, so pm. With no first time, 7 to 11 is am.
        if (h !in 1..12) return null
        val pm = when (word) {
            "오전", "아침" -> false
            "오후", "저녁" -> true
            "밤" -> h != 12 && h >= 6
            "낮" -> true
            else -> if (after != null) h % 12 * 60 + min <= after else h !in 7..11
        }
        return ClockPick(pm, h, min)
    }

    /** 시각이 정확히 둘인 말 – 둘째의 오전/오후는 첫째 시각을 기준으로 정한다. */
    fun workSpan(said: String): Pair<ClockPick, ClockPick>? {
        val ms = CLOCK.findAll(said).toList().takeIf { it.size == 2 } ?: return null
        val a = one(ms[0], null) ?: return null
        val b = one(ms[1], a.minutes) ?: return null
        return a to b
    }

}
