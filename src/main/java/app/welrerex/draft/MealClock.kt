package app.welrerex.draft

/**
 * 근무 시작/종료를 받아 "근무 중 식사 시간대"를 가려내는 순수 계산.
 *
 * 기준은 식사 시간대와 근무의 겹침이다. 근무 밖으로 밀려난 끼니는 빠진다.
 *
 * 근무가 없으면(null) 전부 근무일로 친다.
 */
object MealClock {

    /** [from, to] 두 값을 구간으로 푼다. 형식이 맞지 않으면 null. */
    private fun band(range: List<Int>): IntRange? =
        if (range.size == 2 && range[0] <= range[1]) range[0]..range[1] else null

    /** 근무를 겹침 판정에 쓰일 실제 시간대(분) 구간으로 편다. 자정을 넘기는 근무는 둘로 쪼갠다. */
    private fun parts(w: WorkSpan): List<Pair<Int, Int>> = when {
        // Spans are in minutes from midnight, and allDay covers 0 to 1440.
        w.allDay -> listOf(0 to 24 * 60)
        // Equal from and to falls to the split branch, which also covers the whole day.
        w.from < w.to -> listOf(w.from to w.to)
        // 자정을 넘기면 자정 앞뒤 두 조각으로 나눠 조각마다 겹침을 본다.
        else -> listOf(w.from to 24 * 60, 0 to w.to)
    }

    /** 근무가 [fromHour]~[toHour] 끼니와 조금이라도 겹치나. */
    fun overlaps(w: WorkSpan, fromHour: Int, toHour: Int): Boolean =
        parts(w).any { (wf, wt) -> wf < (toHour + 1) * 60 && fromHour * 60 < wt }

    /**
     * 근무 구간과 겹쳐 실제로 자동 입력이 돌 끼니.
     *
     * @param hours 활성 끼니 -> [from, to].
     * @param work 근무 범위. null이면 전부 근무일로 친다.
     * @return 실제 자동 입력이 도는 끼니 id들
     */
    fun worked(hours: Map<String, List<Int>>, work: WorkSpan?): List<String> {
        // 깨진 값은 건너뛰고, 나머지 끼니는 그대로 판정한다.
        if (work == null) return hours.keys.toList()
        // A malformed or reversed range gives null and is dropped. The last hour counts whole, so
        // [11, 13] covers minutes 660 to 840.
        return hours.filterValues { r -> band(r)?.let { overlaps(work, it.first, it.last) } == true }.keys.toList()
    }

    /** 근무 때문에 자동 입력에서 빠지는 끼니. 근무가 없으면 비어 있다. */
    fun off(hours: Map<String, List<Int>>, work: WorkSpan?): List<String> =
        hours.keys.filterNot { it in worked(hours, work) }

    /**
     * [hour] 시각을 포함하는 끼니, 없으면 이미 지난 끼니 중 가장 늦은 것의 id.
     * 해당 끼니가 없거나 [hour]가 0~23 밖이면 null. 근무 밖의 끼니는 보여 주지 않는다.
     */
    fun now(hours: Map<String, List<Int>>, work: WorkSpan?, hour: Int?): String? {
        if (hour == null || hour !in 0..23) return null
        // 끝난 끼니를 고를 때에도 근무 중인 끼니만 본다.
        val candidates = worked(hours, work).mapNotNull { id -> band(hours.getValue(id))?.let { id to it } }
        // A meal containing the hour wins, otherwise the latest finished one: with 7..9 and
        // 12..13, hour 10 picks the 7..9 meal.
        return candidates.firstOrNull { hour in it.second }?.first
            ?: candidates.filter { it.second.last < hour }.maxByOrNull { it.second.last }?.first
    }
}
