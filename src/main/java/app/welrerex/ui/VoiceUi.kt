package app.welrerex.ui

import app.welrerex.recorder.core.VoiceEntry

/**
 * Ses ayarları ekranının verisi ve geri çağrıları.
 */
data class VoiceUi(
    val choices: List<VoiceEntry> = emptyList(),
    val chosen: String = "girl5_sola",
    val defaultId: String = "girl5_sola",
    // Cihazda TTS yoksa true.
    val ttsMissing: Boolean = false,
    val vibrate: Boolean = true,
    val previewing: Boolean = false,
    val onVoice: (String) -> Unit = {},
    val onPreview: (String) -> Unit = {},
    val onVibrate: (Boolean) -> Unit = {},
    val rate: Float = 1.0f,
    val onRate: (Float) -> Unit = {},
)
