package app.welrerex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.welrerex.record.RoomCode
import app.welrerex.stubs.BackendServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-in backend, then the app the way a launcher does under
 * Robolectric (WelrerexApp, then each launcher entry: MainActivity, then RecordActivity), prints the text on
 * each screen and writes a PNG of it to `-Dscreen=PATH` (default target/screen.png; RecordActivity's beside it,
 * as screen-record.png). Run with `mvn test -Dtest=StartApp`; `mvn test` leaves it out (the name matches no
 * test pattern).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private val app = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext as WelrerexApp
    private val server = BackendServer.start()

    @get:Rule(order = 0) val backend = object : ExternalResource() {
        override fun before() {
            server.addRoom(RoomCode.DEFAULT_ROOM, keepDays = 30)   // the room the record app opens on
            app.useStandIn(server)
        }
        override fun after() = server.stop()
    }

    // The screens' coroutines resume on the main thread, as on a device.
    @get:Rule(order = 1) val rule = createEmptyComposeRule(Dispatchers.Main)

    @Test fun start() {
        println("stand-in backend: ${server.baseUrl}")
        val png = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        show(MainActivity::class.java, png)
        show(RecordActivity::class.java, File(png.parentFile, png.nameWithoutExtension + "-record.png"))
    }

    /** Launches [activity] from its launcher intent, prints the text on its screen and writes it to [png]. */
    private fun show(activity: Class<out Activity>, png: File) {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activity)
        ActivityScenario.launch<Activity>(launcher).use {
            rule.waitForIdle()
            println("---- ${activity.simpleName} ----")
            rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }
                .forEach { println(it.replace("\u2060", "")) }
            png.parentFile.mkdirs()
            png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screenshot: $png ----")
        }
    }
}
