/*
 * Drives MainActivity end to end under Robolectric against a BackendServer on loopback, covering
 * sign-in, memo sync, photos, deletion, account removal, forced update, the new-memo shortcut and
 * error reporting. The backend rule (order 0) runs before the compose rule (order 1): it marks the
 * device online and replaces the app's WorkManager and Graph before MainActivity launches. The
 * helpers wait up to ten seconds, polling the semantics tree or the server. On each poll most of
 * them re-announce the network and drain the main looper, so sync work and WorkManager hand-offs
 * keep moving while the test waits. Tests then assert on both the screen and the server's recorded
 * state.
 */
package app.welrerex

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import app.welrerex.net.AppConfigDto
import app.welrerex.net.MemoDto
import app.welrerex.auth.MockLoginProvider
import app.welrerex.stubs.BackendServer
import app.welrerex.stubs.install
import app.welrerex.ui.keepAll
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Before an activity starts: the keystore stand-in, WorkManager, and the Graph built on [server]'s base URL. */
internal fun WelrerexApp.useStandIn(server: BackendServer) {
    // The keystore set-up comes first, ahead of WorkManager and the Graph built below.
    install()
    // Robolectric starts no content providers, so WorkManager's start-up is done here, fresh for each test.
    WorkManagerImpl.setDelegate(WorkManagerImpl(this, Configuration.Builder().build()))
    // A new Graph replaces the app's for each test. associateWith maps every name in
    // TOKEN_PROVIDERS to a MockLoginProvider for that same name, all on the server's base URL.
    graph = Graph(this, baseUrl = server.baseUrl,
        // the mock token providers call the stand-in, found through the graph's setting
        providersOverride = TOKEN_PROVIDERS.associateWith { MockLoginProvider(it, server.baseUrl) })
    // The error hook is installed on the graph just built; M11 depends on an uncaught exception
    // being recorded here and sent at the next start.
    graph.errors.install()
}

/** The memo app's jobs (M1–M11), through MainActivity as a launcher starts it, against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The instrumentation's application is cast to WelrerexApp, so graph and useStandIn can be
     * reached from tests.
     */
    private val app = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext as WelrerexApp
    /**
     * JUnit makes a new instance per test, so every test starts its own server; the rule's after()
     * stops it.
     */
    private val server = BackendServer.start()

    /** Before MainActivity starts: the device online, and the app on the stand-in ([useStandIn]). */
    @get:Rule(order = 0) val backend = object : ExternalResource() {
        // online() runs before useStandIn, so the network is already validated when the graph and
        // WorkManager are built.
        override fun before() {
            online()
            app.useStandIn(server)
        }
        override fun after() = server.stop()
    }

    // The screens' coroutines resume on the main thread, as on a device (the default unconfined test dispatcher
    // resumes them on the IO thread that finished, which then recomposes off the main thread).
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Read on each use; the !! turns a missing ConnectivityManager into an immediate failure
     * rather than a later null.
     */
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!
    /** The device is online: its network is validated. Robolectric tells network listeners only on a
     *  change, so waits for background work call [running] to say it again. */
    private fun online() = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        // INTERNET plus VALIDATED over Wi-Fi is set on the active network, so anything that checks
        // for a usable connection sees one.
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    /** While a test waits for background work: the network is up and the main thread runs what is posted to it
     *  (WorkManager hands finished work over there). */
    private fun running() { online(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * With wait true, it polls by calling itself with wait false until that inner lookup finds the
     * memo, then does one final lookup. waitUntil throws after ten seconds, so callers that get
     * past the wait can use !!. The match is on the exact body among the google user's memos,
     * taking the first hit.
     */
    private fun onServer(body: String, wait: Boolean = true): MemoDto? {
        if (wait) rule.waitUntil(10_000) { running(); onServer(body, false) != null }
        return server.memos(server.userId("google")).firstOrNull { it.body == body }
    }

    /**
     * Formats the resource and passes it through keepAll, the same transform the UI applies before
     * showing text, so the text searched for matches what is on screen.
     */
    private fun text(id: Int, vararg args: Any) = keepAll(app.getString(id, *args))
    /**
     * A substring match on the unmerged tree, so text inside merged buttons and list rows is still
     * found.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        running()
        rule.onAllNodes(hasText(keepAll(text), substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitForTag(tag: String) = rule.waitUntil(10_000) {
        running()
        rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * The reverse of waitFor: it succeeds once no node contains the text.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) {
        running()
        rule.onAllNodes(hasText(keepAll(text), substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }
    /**
     * Hands the intent to the running activity through onNewIntent instead of starting a second
     * activity.
     */
    private fun deliver(i: Intent) = rule.activityRule.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i)
    }

    /**
     * The new-memo button's text appearing is taken as the sign that sign-in finished and the memo
     * list is shown.
     */
    private fun signIn() {
        rule.onNodeWithTag("login-google").performClick()
        waitFor(text(R.string.new_memo))
    }

    /**
     * The save button is scrolled into view first because it can sit below the editor's visible
     * area; waiting for the editor to close and then for the body in the list confirms the save
     * was applied locally.
     */
    private fun write(body: String) {
        rule.onNodeWithText(text(R.string.new_memo)).performClick()
        rule.onNodeWithTag("memo-body").performTextInput(body)
        rule.onNodeWithTag("save").performScrollTo().performClick()
        edited()
        waitFor(body)
    }

    /** The editor closed (the save or delete went through). */
    private fun edited() = rule.waitUntil(10_000) {
        // Unlike the other waits, this one only polls the tree and does not pump the looper or
        // re-announce the network.
        rule.onAllNodes(hasTestTag("memo-body")).fetchSemanticsNodes().isEmpty()
    }

    // M1
    @Test fun startShowsEveryLoginAndASignedInRestartSkipsIt() {
        // Each entry in the graph's loginOptions must have its own tagged button.
        for (p in app.graph.loginOptions) rule.onNodeWithTag("login-$p").assertExists()
        signIn()
        // After recreate, the memo list shows at once with no sign-in step, so the session
        // survived the restart.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(text(R.string.new_memo)).assertIsDisplayed()
    }

    // M2
    @Test fun tokenSignInStoresTheSessionAndPullsMemos() {
        val id = server.userId("google")
        // The memo is on the server before sign-in, so it can only reach the list through the pull
        // that sign-in triggers.
        server.putMemo(id, MemoDto("m1", "서버에 있던 메모", null, 1, false, "2025-01-01T00:00:00Z", "2025-01-01T00:00:00Z"))
        signIn()
        waitFor("서버에 있던 메모")
        assertEquals(id, app.graph.session?.userId)
        // Exactly one server session exists for the user after a single sign-in.
        assertEquals(1, server.sessionCount(id))
    }

    @Test fun aFailedSignInIsShown() {
        // Only the next kakao auth call fails, with 500.
        server.failNext("/app-auth/kakao", 500, "down")
        rule.onNodeWithTag("login-kakao").performClick()
        // err_login formatted with an empty argument and trimmed leaves the fixed part of the
        // message, so the substring match works whatever error detail follows it.
        waitFor(text(R.string.err_login, "").trim())
        assertEquals(null, app.graph.session)
    }

    // M3
    @Test fun webSignInReturnsThroughTheLoginDonePage() {
        rule.onNodeWithTag("login-band").performScrollTo().performClick()
        rule.waitForIdle()
        // Clicking the band button starts an outside activity, and its data is the web sign-in
        // start page.
        val start = shadowOf(app).nextStartedActivity.data.toString()
        // The browser follows the start page to the login-done page.
        val done = (URL(start).openConnection() as HttpURLConnection).run { inputStream.close(); url.toString() }
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(done)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest must route a browsable VIEW of that address to LoginReturnActivity.
        assertEquals(LoginReturnActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        // Creating LoginReturnActivity with the view intent makes it start another activity; that
        // started intent is then handed to MainActivity as a new intent.
        Robolectric.buildActivity(LoginReturnActivity::class.java, view).create()
        deliver(shadowOf(app).nextStartedActivity)
        waitFor(text(R.string.new_memo))
        assertEquals("band", app.graph.session?.provider)
    }

    @Test fun aSignInWindowClosedWithoutFinishingShowsCancelled() {
        rule.onNodeWithTag("login-band").performScrollTo().performClick()
        // Leaving RESUMED and coming back with no login-done intent is the same as the user
        // closing the sign-in window.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor(text(R.string.login_cancelled))
    }

    // M4
    @Test fun refreshBringsMemosWrittenElsewhere() {
        signIn()
        // Put after sign-in, this memo reaches the list only through the refresh below.
        server.putMemo(server.userId("google"), MemoDto("m2", "다른 기기 메모", null, 1, false, "2025-01-01T00:00:00Z", "2025-01-01T00:00:00Z"))
        rule.onNodeWithText(text(R.string.refresh)).performClick()
        waitFor("다른 기기 메모")
    }

    // M5
    @Test fun aWrittenMemoReachesTheServerThroughSyncWorker() {
        signIn()
        write("오늘 방문 메모")
        onServer("오늘 방문 메모")
        // The pending count of one disappearing shows the local queue drained after the upload.
        gone(text(R.string.pending_count, 1))
    }

    @Test fun onAConflictTheServersCopyWins() {
        signIn()
        write("처음 글")
        val m = onServer("처음 글")!!
        // The server copy gets a new body and a version 5 higher; with version 1 on the server, it
        // becomes 6.
        server.putMemo(server.userId("google"), m.copy(body = "다른 곳에서 고친 글", version = m.version + 5))
        rule.onNodeWithText(keepAll("처음 글"), substring = true).performClick()
        rule.onNodeWithTag("memo-body").performTextInput(" 더함")
        rule.onNodeWithTag("save").performScrollTo().performClick()
        edited()
        // After the local edit is saved, a refresh has to show the server's body, not the text
        // that was edited locally.
        rule.onNodeWithText(text(R.string.refresh)).performClick()
        waitFor("다른 곳에서 고친 글")
    }

    // M6
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aPickedPhotoReachesTheServerDownscaledAndMoreThanThreeAreRefused() {
        signIn()
        rule.onNodeWithText(text(R.string.new_memo)).performClick()
        // Four URIs at once goes over the limit of three, so the error is formatted with 3.
        rule.activityRule.scenario.onActivity { a -> a.onPhotosPicked((1..4).map { Uri.parse("content://media/picker/$it") }) }
        waitFor(text(R.string.err_photo_many, 3))
        // A 4000×3000 JPEG, handed back by the picker as a content URI.
        File(app.cacheDir, "big.jpg").outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        rule.onNodeWithText(app.getString(R.string.pick_photo)).performScrollTo().performClick()
        rule.activityRule.scenario.onActivity { a ->
            shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/big.jpg"))) }
        }
        rule.onNodeWithText(app.getString(R.string.photo_chosen, 1)).assertExists()
        rule.onNodeWithTag("memo-body").performTextInput("사진 메모")
        rule.onNodeWithTag("save").performScrollTo().performClick()
        edited()
        // The memo must carry exactly one photo key, and the server must hold a file for it.
        val photo = server.file(onServer("사진 메모")!!.photoKeys.single())!!
        // inJustDecodeBounds reads only the size, without decoding pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(photo, 0, photo.size, it) }
        // The long side went from 4000 to 1280, and 3000 × 1280 / 4000 = 960 keeps the 4:3 ratio.
        assertEquals(1280 to 960, size.outWidth to size.outHeight)
    }

    // M7
    @Test fun aDeletedMemoLeavesTheListAndTheServer() {
        signIn()
        write("지울 메모")
        onServer("지울 메모")
        rule.onNodeWithText(keepAll("지울 메모"), substring = true).performClick()
        rule.onNodeWithTag("delete").performScrollTo().performClick()
        gone("지울 메모")
        // The server keeps the memo and marks it deleted; single() also checks it is the user's
        // only memo.
        rule.waitUntil(10_000) { running(); server.memos(server.userId("google")).single().deleted }
    }

    // M8
    @Test fun signOutReturnsToLogin() {
        signIn()
        rule.onNodeWithText(text(R.string.settings)).performClick()
        rule.onNodeWithTag("logout").performClick()
        waitForTag("login-google")
        assertEquals(null, app.graph.session)
        // Signing out also removes the server session, not just the local one.
        assertEquals(0, server.sessionCount(server.userId("google")))
    }

    @Test fun deletingTheAccountTakesTwoConfirmations() {
        signIn()
        write("계정과 함께 지울 메모")
        onServer("계정과 함께 지울 메모")
        rule.onNodeWithText(text(R.string.settings)).performClick()
        rule.onNodeWithTag("delete-account").performScrollTo().performClick()
        // The two steps are tapped in order; deleted_ok is formatted with 1 and 0 as the app
        // formats it after deleting the one memo written here.
        rule.onNodeWithTag("delete-step1").performClick()
        rule.onNodeWithTag("delete-step2").performClick()
        waitFor(text(R.string.deleted_ok, 1, 0))
        assertTrue(server.memos(server.userId("google")).isEmpty())
    }

    // M9
    @Test fun aRequiredUpdateHidesEveryScreen() {
        // The server now requires minimum version 2, and recreate makes the app start again under
        // that config.
        server.appConfig = AppConfigDto(minVersionCode = 2, latestVersionCode = 2, message = "새 버전을 받으세요", updateUrl = "https://example.com/app")
        rule.activityRule.scenario.recreate()
        waitForTag("update-required")
        // The update gate replaces the login screen entirely.
        rule.onNodeWithTag("login-google").assertDoesNotExist()
        rule.onNodeWithTag("update-now").performClick()
        // peek leaves the started intent in place; the wait ends once its data is the configured
        // update address.
        rule.waitUntil(10_000) { running(); shadowOf(app).peekNextStartedActivity()?.data?.toString() == "https://example.com/app" }
    }

    // M10
    @Test fun theNewMemoShortcutOpensTheEditorOnceSignedIn() {
        // The shortcut arrives before sign-in, so the editor stays closed until sign-in finishes
        // and then opens by itself.
        deliver(Intent(MainActivity.ACTION_NEW_MEMO))
        rule.onNodeWithTag("memo-body").assertDoesNotExist()
        rule.onNodeWithTag("login-google").performClick()
        waitForTag("memo-body")
    }

    // M11
    @Test fun anUncaughtErrorIsRecordedAndSentAtTheNextStart() {
        // join makes sure the thread has died, and its exception has reached the uncaught handler,
        // before the restart.
        Thread { throw IllegalStateException("테스트 오류") }.apply { start(); join() }
        rule.activityRule.scenario.recreate()
        // Success means the server received a client error whose kind is the exception's class
        // name.
        rule.waitUntil(10_000) { running(); server.clientErrors().any { it.kind == IllegalStateException::class.java.name } }
    }
}

/** A gallery app's provider, as the photo picker hands out its URIs: serves the files in the cache folder as JPEGs. */
private class Gallery : ContentProvider() {
    /**
     * onCreate must return true for the provider to be used.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * The URI's last path segment is looked up in the cache folder and opened read-only; no other
     * path part is used.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Only openFile and getType are needed by the picker flow; the rest answer null or 0.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
