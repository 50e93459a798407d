package app.welrerex.recorder.core

/** 현재 시각(ms)을 주는 시간 소스. */
interface Clock {
    fun nowMs(): Long
}
