package app.welrerex.auth

/** 사용자가 로그인 창을 닫아 토큰을 못 얻음. */
class LoginCancelled(provider: String) : Exception("$provider 로그인 취소")
