package app.welrerex.record

/** 배정된 이름을 화면에 띄울 수 있는 형태로 거른다. */
object Namesake {
    /**
     * Matched after trim, so blank input fails the 1–12 length and yields null.
     */
    private val NAME = Regex("^[A-Za-z0-9가-힣 ]{1,12}$")

    /** 화면에 띄울 이름 — 비었거나 이름표답지 않은 글자면 안 띄운다. */
    fun note(assigned: String?): String? = assigned?.trim()?.takeIf { it.matches(NAME) }
}
