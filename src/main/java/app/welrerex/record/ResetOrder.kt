/*
 * Callers pass each reset step as a lambda, and the only state passing between steps is the Unsent
 * value from reading and the boolean from the keep check, which also becomes the result.
 */
package app.welrerex.record

/**
 * 重置的「送出→讀取未送→判斷保留→清空」順序。
 *
 * 每一步各自吞掉異常：送出失敗忽略；讀取未送失敗時改用預設 [Unsent]；判斷保留失敗時視為 false。
 * 清空一定會以判斷結果呼叫。
 *
 * @return 傳給 [wipe] 的 keep 值。
 */
object ResetOrder {

    fun run(
        canSend: Boolean,
        send: () -> Unit,
        unsent: () -> Unsent,
        keep: (Unsent) -> Boolean,
        wipe: (Boolean) -> Unit,
    ): Boolean {
        if (canSend) {
            try {
                send()
            } catch (e: Throwable) {               // 送出失敗不阻止後續步驟
            }
        }
        val left: Unsent = try {
            unsent()
        } catch (e: Throwable) {
            Unsent()                               // 讀取失敗→用預設值
        }
        val kept = try {
            keep(left)
        } catch (e: Throwable) {
            false                                  // 判斷失敗→不保留
        }
        // Unlike the earlier steps, wipe is not wrapped in try, so its exception reaches the
        // caller and no value is returned.
        wipe(kept)
        return kept
    }
}
