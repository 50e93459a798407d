package app.welrerex.recorder.core

/**
 * [TemplateWakeWord]가 새로 채점할 때마다 그 거리를 모은다.
 */
class FalseWakeProbe(private val engine: TemplateWakeWord) {
    private val found = mutableListOf<Double>()
    val distances: List<Double> get() = found

    fun accept(frame: ShortArray) {
        val before = engine.scored
        engine.accept(frame)
        // A change in scored marks a new score, since lastDistance alone could repeat a value.
        if (engine.scored != before) found.add(engine.lastDistance)
    }

    /** 남아 있던 구간까지 채점시키고, 모은 거리를 돌려준다. */
    fun finish(): List<Double> {
        val before = engine.scored
        // flush may score a segment that accept never finished.
        engine.flush()
        if (engine.scored != before) found.add(engine.lastDistance)
        return distances
    }
}
