package app.welrerex.draft

// Restores a saved state only for the same visit and the same set of
// keys, with the step kept inside the keys.
object ChoiceMemory {
    fun restore(saved: ChoiceState?, visitId: String, keys: List<String>): ChoiceState? {
        if (saved == null) return null
        if (saved.visitId != visitId || keys.isEmpty()) return null
        // Any added or dropped key discards the whole save instead of mixing old and new answers.
        if (saved.picked.keys != keys.toSet()) return null
        return saved.copy(step = saved.step.coerceIn(0, keys.size - 1))
    }
}
