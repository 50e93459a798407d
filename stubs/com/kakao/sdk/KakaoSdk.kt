// Stands in for the Kakao SDK (com.kakao.sdk:v2-user), which is not served here. Only the members that
// auth/KakaoLoginProvider.kt calls. Sign-in is not rebuilt: KakaoTalk is never available and account
// login reports that the SDK is not available.
@file:Suppress("unused")

package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    fun init(context: Context, appKey: String) {}
}
