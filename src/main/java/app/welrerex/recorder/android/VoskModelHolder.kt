package app.welrerex.recorder.android

import org.vosk.Model
import java.io.File

/**
 * Loads the Vosk model from [dir] once, on first use.
 */
class VoskModelHolder(private val dir: File) {
    @Volatile private var model: Model? = null

    val exists: Boolean get() = File(dir, "am/final.mdl").exists()

    @Synchronized fun get(): Model? {
        // A failed load leaves the model null, so the next get() tries again.
        if (model == null && exists) model = runCatching { Model(dir.absolutePath) }.getOrNull()
        return model
    }

    @Synchronized fun close() { model?.close(); model = null }
}
