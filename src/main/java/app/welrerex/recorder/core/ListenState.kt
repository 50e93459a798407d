package app.welrerex.recorder.core

/** 수신 대기 상태. */
enum class ListenState { OFF, WAITING_FOR_NAME, RESPONDING, RECORDING }
