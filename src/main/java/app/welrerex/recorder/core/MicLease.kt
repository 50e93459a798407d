package app.welrerex.recorder.core

/** 마이크 다시 열기 허가. [close] 뒤에는 [reopen]이 아무것도 하지 않는다. */
class MicLease {
    private var closed = false

    /** 닫히지 않았으면 [block]으로 마이크를 다시 연다. */
    @Synchronized
    fun reopen(block: () -> Unit) { if (!closed) block() }

    @Synchronized
    fun close() { closed = true }
}
