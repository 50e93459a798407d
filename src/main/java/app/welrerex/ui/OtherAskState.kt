/*
 * Holds the open query as Compose state plus a generation counter; a token taken before waiting
 * stays live only until leave() advances the counter and clears the query.
 */
package app.welrerex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicInteger

/**
 * 「その他」問い合わせの状態を持つ。
 */
class OtherAskState {
    var ask by mutableStateOf<OtherAsk?>(null)
    private val gen = AtomicInteger(0)

    // いまの世代を返し、あとでその世代のままかを確かめる。
    fun token(): Int = gen.get()
    fun live(token: Int): Boolean = gen.get() == token

    /** ほかの画面へ移る。世代を進め、いま開いている問いつけを消す。 */
    fun leave() {
        // After one leave, the counter goes from 0 to 1, so live(0) then returns false.
        gen.incrementAndGet()
        ask = null
    }
}
