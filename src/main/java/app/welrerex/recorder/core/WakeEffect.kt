package app.welrerex.recorder.core

sealed interface WakeEffect {
    data object PlayDing : WakeEffect

    data class Speak(val text: String) : WakeEffect

    data class ShowBanner(val text: String) : WakeEffect

    /**
     * Sent both mid-recording and by the flush in stop.
     */
    data class SegmentReady(val segment: Segment) : WakeEffect

    /**
     * Sent on every transition, even when the new state equals the old.
     */
    data class StateChanged(val state: ListenState, val byName: Boolean) : WakeEffect

    /** 대기 모드: 호출이름이 처음 들렸다 — 한 번 더 부르면 해제. */
    data object StandbyFirstName : WakeEffect

    /** 대기 모드 해제 — 평소 청취로. */
    data object StandbyRelease : WakeEffect
}
