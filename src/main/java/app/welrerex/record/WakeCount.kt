/*
 * Any finite distance counts, negative included; NaN and infinities are rejected.
 */
package app.welrerex.record

/**
 * おきて！失敗計上のゲート。
 *
 * 距離が有限値であれば、どの距離でも計上する。
 */
object WakeCount {
    fun counts(distance: Double): Boolean = distance.isFinite()
}
