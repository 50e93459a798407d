package app.welrerex.ui

/** Uyandırma sözü kurulum ekranının verisi ve geri çağrıları. */
data class WakeSetupUi(
    val min: Int = 5,
    val confirmed: Boolean = false,
    val calls: Int = 0,
    val callsTarget: Int = 3,
    val busy: Boolean = false,
    val secondsLeft: Int = 0,
    val issue: Int? = null,           // null = sorun yok
    val result: Int? = null,
    val resultArg: Int = -1,
    val resultBad: Boolean = false,
    val onConfirm: () -> Unit = {},
    val onOrdinary: () -> Unit = {},
    val onRedo: () -> Unit = {},
)
