package app.welrerex.recorder.core

/**
 * 녹음된 16-bit PCM.
 */
class AudioClip(val pcm: ShortArray) {
    val durationMs: Long get() = Pcm.samplesToMs(pcm.size)

    /** 샘플을 0으로 덮어 지운다. */
    fun wipe() {
        // This zeroes the array in place, so every holder of this same array sees silence.
        pcm.fill(0)
    }
}
