package app.welrerex.draft

import kotlinx.serialization.Serializable

// The whole caregiver's setup in one document. Every field has a default so
// an older file still reads.

@Serializable
internal data class SetupFile(
    val done: Boolean = false,
    val work: WorkHours? = null,
    val base: ElderSetup? = null,
    val elders: Map<String, ElderSetup> = emptyMap(),
    val visits: Map<String, String> = emptyMap(),
    val span: WorkSpan? = null,
    val undecided: Boolean = false,
    val fit: Boolean = false,
    val easyDue: Boolean = false,
    val who: String? = null,
    val age: String? = null,
    val sex: String? = null,
    val whoOther: String? = null,
    val input: String? = null,
    val guardians: List<Guardian> = emptyList(),
    val guardAck: Boolean = false,
    val guardAnswers: GuardianAnswers = GuardianAnswers(),
    val guardCleared: Boolean = false,
    val practiceN: Int = 0,
    val practiceKnown: Int = 0,
    val practiceDone: Boolean = false,
)
