package app.welrerex.auth

import android.app.Activity

/** 네이티브 로그인으로 해당 provider 의 토큰을 획득한다. */
interface LoginProvider {
    /**
     * Provider key, also used to build the LoginCancelled message.
     */
    val name: String
    /** 네이티브 로그인 후 얻은 토큰. SDK/네트워크 오류·취소(`LoginCancelled`) 시 예외. */
    suspend fun obtainToken(activity: Activity): String
}
