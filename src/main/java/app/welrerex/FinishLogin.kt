/*
 * Converts the fetched session DTO into a Session, stores it, then runs the post-login steps; a
 * failure of the fetch becomes a localized message in errorState, and the busy flag is cleared at
 * the end.
 */
package app.welrerex

import androidx.compose.runtime.MutableState
import app.welrerex.auth.LoginCancelled
import app.welrerex.auth.LoginReturnRejected
import app.welrerex.net.SessionDto
import app.welrerex.session.Session
import app.welrerex.sync.SyncWorker

/**
 * ログイン復帰を確定する。取得したセッションをグラフと画面状態へ保存し、pullAll で取り込み、
 * [registerPush] でプッシュ受信先を登録してから同期ジョブを予約する。
 * pullAll の失敗はログイン本体を取り消さない。
 */
internal suspend fun finishLogin(
    get: suspend () -> SessionDto,
    activity: MainActivity,
    graph: Graph,
    sessionState: MutableState<Session?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Only the fetch and the mapping are guarded here, so exceptions from the onSuccess steps
    // propagate to the caller.
    runCatching {
        val dto = get()
        Session(dto.token, dto.user.id, dto.user.provider, dto.user.name)
    }.onSuccess { s ->
        graph.setSession(s)
        sessionState.value = s
        // 取り込みの失敗は無視する（ログインは取り消さない）
        graph.repository?.let { repository -> runCatching { repository.pullAll() } }
        // プッシュ受信先を登録する
        graph.registerPush()
        SyncWorker.enqueue(activity)
    }.onFailure { e ->
        errorState.value = when (e) {
            is LoginCancelled -> activity.getString(R.string.login_cancelled)
            is LoginReturnRejected -> activity.getString(R.string.err_login_return)
            else -> activity.getString(R.string.err_login, e.message.orEmpty())
        }
    }
    // Runs after either branch, so the busy indicator clears whether the login succeeded or
    // failed.
    busyState.value = false
}
