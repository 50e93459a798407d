/*
 * Outcomes of UpdateGate; Suggested and Required carry the server message and optional URL.
 */
package app.welrerex.ops

/** 버전 상태. */
sealed interface UpdateState {
    data object Ok : UpdateState
    data class Suggested(val message: String, val url: String?) : UpdateState
    data class Required(val message: String, val url: String?) : UpdateState
}
