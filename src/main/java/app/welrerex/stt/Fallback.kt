package app.welrerex.stt

/** 받아쓰기가 안 됐을 때 다음에 할 일: 다시 말하기, 또는 글로 입력. */
enum class Fallback { RETRY, TYPE }
