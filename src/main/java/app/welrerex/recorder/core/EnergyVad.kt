package app.welrerex.recorder.core

/**
 * 에너지 기반 VAD: 프레임 RMS가 최소 진폭과 잡음 바닥×배수(ratio)를 둘 다 넘으면 음성.
 *
 * 잡음 바닥은 매 프레임 RMS 쪽으로 지수이동한다. 속도는 비음성이면 [floorAdapt],
 * 문턱의 1.5배 미만인 음성이면 [marginalAdapt], 그보다 큰 음성이면 [creepAdapt].
 */
class EnergyVad(
    private val minRms: Double = 300.0,
    private val ratio: Double = 3.0,
    // 비음성 프레임에서의 적응 속도.
    private val floorAdapt: Double = 0.05,
    // 문턱 가까운 음성 프레임에서의 적응 속도.
    private val marginalAdapt: Double = 0.01,
    // 큰 음성 프레임에서의 적응 속도.
    private val creepAdapt: Double = 0.0005,
    private val initialFloor: Double = 100.0,
) : VoiceActivityDetector {
    var noiseFloor = initialFloor
        private set

    override fun isSpeech(frame: ShortArray): Boolean {
        val r = Pcm.rms(frame)
        val gate = noiseFloor * ratio
        // Both bounds must hold, so minRms still blocks quiet frames after the floor has sunk low.
        val speech = r >= minRms && r >= gate
        val rate = when {
            !speech -> floorAdapt
            r < gate * 1.5 -> marginalAdapt
            else -> creepAdapt
        }
        // For example, with floor 100 and a loud frame at rms 1000, creepAdapt moves the floor up
        // by only 0.45.
        noiseFloor += (r - noiseFloor) * rate
        return speech
    }

    override fun reset() { noiseFloor = initialFloor }
}
