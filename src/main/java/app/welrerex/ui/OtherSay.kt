package app.welrerex.ui

// 「その他」の値を問い合わせ、答えを set へ返す。
fun interface OtherSay {
    /**
     * The answer goes to set.
     */
    fun ask(item: String, value: String, set: (String) -> Unit)
}
