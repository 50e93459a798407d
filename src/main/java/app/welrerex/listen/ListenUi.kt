package app.welrerex.listen

import app.welrerex.record.MicFail
import app.welrerex.recorder.core.ListenState
import app.welrerex.recorder.core.ResponseMode
import app.welrerex.recorder.core.SavedSettings

/**
 * The whole Listen screen in one frame.
 */
data class ListenUi(
    val state: ListenState = ListenState.OFF,
    val banner: String = "",
    val name: String = SavedSettings().name,
    val mode: ResponseMode = ResponseMode.DING_AND_SCREEN,
    val voice: String = SavedSettings().voice,
    val vibrate: Boolean = true,
    val enrolled: Int = 0,
    val confirmed: Boolean = false,
    val saved: Int = 0,
    val warn: String? = null,
    val micError: MicFail? = null,
    val standby: Boolean = false,
    val standbyHow: String? = null,
    val soundOff: Boolean = false,
    val rate: Float = 1f,
    /** The mic is hearing speech/song right now. */
    val talking: Boolean = false,
    /** Moment the talking stopped. */
    val talkQuietAt: Long = 0L,
)
