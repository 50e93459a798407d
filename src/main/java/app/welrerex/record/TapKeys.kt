/*
 * Builds the names and values of tap events. Most value builders join their parts and pass the
 * result to value(). value() keeps a string only if it has 1 to 40 characters, all lowercase
 * letters, digits or the characters _ . : % -, and returns "unknown" otherwise. fit, easy, star,
 * pick and onOff build their output without that check; their output is fixed or clamped. NAMES
 * lists some of the tap name constants but not all of them: CFB_SKIP and the GUARD_ names, for
 * example, are left out.
 */
package app.welrerex.record

/**
 * 탭 신호의 이름과 값을 만드는 자리.
 * 값은 모두 value() 의 형식 검사를 거친다.
 */
object TapKeys {
    /**
     * value() returns this for rejected input. For example, value("who.A") gives "unknown" because
     * of the uppercase letter.
     */
    const val UNKNOWN = "unknown"
    const val UNDECIDED = "undecided"
    const val TO = "to"
    const val FROM = "from"
    const val FORM = "form"
    const val BAND_ALL = "all"
    const val SHARE_WHO = "share_who"
    const val OTHER_SAY = "other_say"
    const val SETUP_DONE = "setup_done"
    const val WORK_PICK = "work_pick"
    const val WHO_PICK = "who_pick"
    const val ELDER_PICK = "elder_pick_setup"
    const val PROFILE_PICK = "profile_pick"
    const val CFB_VOICE = "cfb_voice"
    const val CFB_SKIP = "cfb_skip"
    const val CFB_EASY = "cfb_easy"
    const val FEEDBACK_VOICE = "feedback_voice"
    const val FEEDBACK_STAR = "feedback_star"
    const val FEEDBACK_CANCEL = "feedback_cancel"
    const val FEEDBACK_PICK = "feedback_pick"
    const val SURVEY_SEND = "survey_send"
    const val SURVEY_SKIP = "survey_skip"
    const val SURVEY_PICK = "survey_pick"
    const val TIMELINE_BAND = "timeline_band"
    const val WAKE_NAME_SAVE = "wake_name_save"
    const val VOICE_GENDER = "voice_gender"
    const val VOICE_PICK = "voice_pick"
    const val VOICE_LISTEN = "voice_listen"
    const val VOICE_VIBRATE = "voice_vibrate"
    const val WITHDRAW_ASK = "consent_withdraw_ask"
    const val WITHDRAW_NO = "consent_withdraw_no"
    const val LICENSES_BACK = "licenses_back"
    const val MY_RECORDS_YES = "my_records_yes"
    const val MY_RECORDS_CANCEL = "my_records_cancel"
    const val UPDATE_NOW = "update_now"
    const val JOURNAL_DONE = "journal_done"
    const val GUARD_ACK = "guard_ack"
    const val GUARD_CLEAR = "guard_clear"
    const val GUARD_ADD = "guard_add"
    const val GUARD_PICK = "guard_pick"
    const val GUARD_TO = "guard_to"
    const val GUARD_Q = "guard_q"
    const val INPUT_NEED = "input_need"
    const val HAND_BAR = "hand_bar"
    const val HAND_BOTH = "both"
    const val HAND_SOUND = "sound"
    const val HAND_STANDBY = "standby"
    /** 온보딩 단계 이름 */
    const val STAGE_PROFILE = "profile"
    const val STAGE_WHO = "who"
    const val STAGE_WORK = "work"
    const val STAGE_ELDER = "elder"
    const val STAGE_GUARDIAN = "guardian"

    /** 탭 이름 목록 */
    val NAMES = listOf(
        SETUP_DONE, WORK_PICK, WHO_PICK, PROFILE_PICK, ELDER_PICK,
        CFB_VOICE, CFB_EASY, FEEDBACK_VOICE, FEEDBACK_STAR, FEEDBACK_CANCEL, FEEDBACK_PICK,
        SURVEY_SEND, SURVEY_SKIP, SURVEY_PICK, TIMELINE_BAND,
        WAKE_NAME_SAVE, VOICE_GENDER, VOICE_PICK, VOICE_LISTEN, VOICE_VIBRATE,
        WITHDRAW_ASK, WITHDRAW_NO, LICENSES_BACK, MY_RECORDS_YES, MY_RECORDS_CANCEL, UPDATE_NOW,
    )

    /** 값의 허용 형식 */
    private val VALUE = Regex("^[a-z0-9_.:%-]{1,40}$")

    /**
     * half("to", true) gives "to.pm". The side text goes through the format check, so a side that
     * contains a space makes the whole value "unknown".
     */
    fun half(side: String, pm: Boolean): String =
        value(side + if (pm) ".pm" else ".am")

    /**
     * hour("from", 7) gives "from.h7". A negative hour adds a "-", and the pattern allows that
     * character.
     */
    fun hour(side: String, h: Int): String =
        value(side + ".h" + h)

    fun minute(side: String, m: Int): String =
        value(side + ".m" + m)

    fun fit(on: Boolean): String =
        if (on) "fit.on" else "fit.off"

    fun who(key: String): String =
        value("who." + key)

    fun base(key: String): String =
        value("base." + key)

    /**
     * med(3) gives "med.r3".
     */
    fun med(rows: Int): String =
        value("med.r$rows")

    /**
     * Keeps three states apart, so null becomes "off" rather than being merged with false.
     */
    fun easy(now: Boolean?): String =
        when (now) {
            true -> "yes"
            false -> "no"
            null -> "off"
        }

    /**
     * Clamps to 1..5, so star(0) gives "s1" and star(9) gives "s5".
     */
    fun star(n: Int): String =
        "s" + n.coerceIn(1, 5)

    /**
     * The index is clamped to 0..99, so pick(120, true) gives "p99.on" and pick(-4, false) gives
     * "p0.off".
     */
    fun pick(index: Int, on: Boolean): String =
        "p" + index.coerceIn(0, 99) + if (on) ".on" else ".off"

    /**
     * Only a leading "survey_" is removed, so survey("survey_easy", "a") gives "easy.a".
     */
    fun survey(tag: String, v: String): String =
        value(tag.removePrefix("survey_") + "." + v)

    fun onOff(on: Boolean): String =
        if (on) "on" else "off"

    /** 형식에 맞지 않는 값은 unknown 으로 바꾼다 */
    fun value(v: String): String = if (VALUE.matches(v)) v else UNKNOWN
}
