package app.welrerex.recorder.android

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Maps an audio input device to an opaque `mic.*` token. The built-in mic is
 * tagged `mic.builtin.bt` while a Bluetooth audio device is connected, and a
 * Bluetooth SCO / BLE headset input is tagged `mic.bt`.
 */
object MicKind {
    /** Latest input kind tag, read by the pipeline to stamp segments. */
    @Volatile var lastInput: String? = null

    /**
     * Null gives "". Otherwise the name is lowercased, each run of other characters becomes one
     * underscore, edges are trimmed, and the result is cut to 20, e.g. "Jabra Evolve 65!" →
     * "jabra_evolve_65".
     */
    fun clean(name: CharSequence?): String =
        name?.toString()?.lowercase()
            ?.replace(Regex("[^a-z0-9]+"), "_")?.trim('_')?.take(20).orEmpty()

    /** Token from the device type and name. [btConnected] splits the built-in mic
     *  into `mic.builtin` / `mic.builtin.bt`.
     *  @param name null/blank when unknown. */
    fun label(type: Int, name: CharSequence?, btConnected: Boolean = false): String {
        // An empty cleaned name adds no suffix, so the tag never ends in a dot.
        val n = clean(name).let { if (it.isEmpty()) "" else ".$it" }
        val l = when (type) {
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "mic.wired$n"
            // Bluetooth inputs drop the device name.
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "mic.bt"
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> if (btConnected) "mic.builtin.bt" else "mic.builtin"
            else -> "mic.other"
        }
        // The longest wired tag is "mic.wired." (10) plus 20 = 30, so this cap does not cut
        // current tags.
        return l.take(40)
    }

    /**
     * A null device gives null, not "mic.other", so callers can tell an unknown device from an
     * unrecognized one.
     */
    fun ofDevice(d: AudioDeviceInfo?, btConnected: Boolean = false): String? =
        d?.let { label(it.type, it.productName, btConnected) }

    /** Is a Bluetooth audio output (A2DP, SCO, BLE headset) present? */
    @Suppress("DEPRECATION")
    fun btConnected(c: Context): Boolean = runCatching {
        // Any failure reading devices counts as not connected.
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        }
    }.getOrDefault(false)

    /** Best-effort current capture-device kind, no active recorder needed.
     *  A wired headset input present → mic.wired; else the built-in mic, refined by
     *  whether Bluetooth audio is connected. */
    fun current(c: Context): String = runCatching {
        // Any failure here yields "mic.other".
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // A wired headset wins over the built-in and Bluetooth cases, and the return leaves
        // current() directly.
        inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
            ?.let { return label(it.type, it.productName) }
        label(AudioDeviceInfo.TYPE_BUILTIN_MIC, null, btConnected(c))
    }.getOrDefault("mic.other")
}
