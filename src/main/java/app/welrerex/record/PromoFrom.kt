/*
 * Checks a source code of 1 to 12 lowercase letters or digits, and prefers a valid link code over
 * a saved one.
 */
package app.welrerex.record

/**
 * 掲載元コード（英数小文字 1〜12 文字）の検証と保持。
 */
object PromoFrom {
    const val NAME = "from"
    private val CODE = Regex("^[a-z0-9]{1,12}$")

    /** 前後の空白を除いた値が正規の掲載元コードなら返す。null/不正は null。 */
    fun parse(raw: String?): String? = raw?.trim()?.takeIf { CODE.matches(it) }

    /**
     * Expects an already parsed code; "ab1" gives "from.ab1".
     */
    fun value(code: String): String = "from.$code"

    /** リンクのコードが正規ならそれを採り、そうでなければ保存済みのコードを採る。
     *  どちらも正規でなければ null。 */
    fun keep(saved: String?, fromLink: String?): String? = parse(fromLink) ?: parse(saved)
}
