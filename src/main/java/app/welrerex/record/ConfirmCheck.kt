/*
 * A confirm check either yields a ConfirmReq or is blocked with a code.
 */
package app.welrerex.record

sealed class ConfirmCheck {
    data class Ok(val req: ConfirmReq) : ConfirmCheck()
    data class Blocked(val code: String) : ConfirmCheck()
}
