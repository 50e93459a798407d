package app.welrerex.ui

import app.welrerex.R

/**
 * 의뢰인이 보는 화면인지에 따라 알맞은 문구 리소스를 고릅니다.
 */
object ClientText {
    /**
     * Each function returns the client string when client is true, else the standard one.
     */
    fun flagQuestion(client: Boolean) = if (client) R.string.confirm_flag_q_client else R.string.confirm_flag_q
    fun sent(client: Boolean) = if (client) R.string.confirm_sent_client else R.string.confirm_sent
    fun eldersEmpty(client: Boolean) = if (client) R.string.elders_empty_client else R.string.elders_empty
}
