package app.welrerex.ui

// 「その他」の値を問い合わせ、答えを set へ返す。
fun interface OtherSay {
    /**
     * The answer goes to set, which takes either a string or null.
     */
    fun ask(item: String, value: String, set: (String?) -> Unit)
}
