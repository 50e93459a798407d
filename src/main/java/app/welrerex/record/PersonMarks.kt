/*
 * Remembers the last person through Ports and clears every Mark when a non-blank person changes to
 * a different non-blank one. WakeName decides, per person and trimmed name, whether a name is due.
 */
package app.welrerex.record

object PersonMarks {
    enum class Mark { SURVEY_DONE, FEEDBACK_ONCE, WAKE_ENROLL }

    interface Ports {
        var lastPerson: String?
        fun clear(mark: Mark)
    }

    fun toClear(prev: String?, now: String?): Set<Mark> =
        if (changed(prev, now)) Mark.entries.toSet() else emptySet()

    fun changed(prev: String?, now: String?): Boolean =
        !prev.isNullOrBlank() && !now.isNullOrBlank() && prev != now

    fun onEnter(p: Ports, now: String?): Boolean {
        if (now.isNullOrBlank()) return false
        val prev = p.lastPerson
        val clear = toClear(prev, now)
        clear.forEach { p.clear(it) }
        // Runs after clearing. Going from null to "b" clears nothing but stores "b", so a later
        // different person clears every mark.
        if (prev != now) p.lastPerson = now
        return clear.isNotEmpty()
    }

    fun forgetAll(p: Ports) {
        Mark.entries.forEach { p.clear(it) }
        p.lastPerson = null
    }

    object WakeName {
        const val MAX = 6
        const val SCREEN = "wake_name"
        const val KIND = "writer"

        fun key(person: String?, name: String): String = "${person.orEmpty()}|${name.trim()}"

        /**
         * False for a blank person or name, or when lastKey already matches; key("p", " Ann ")
         * gives "p|Ann".
         */
        fun due(lastKey: String?, person: String?, name: String): Boolean =
            !person.isNullOrBlank() && name.isNotBlank() && lastKey != key(person, name)
    }
}
