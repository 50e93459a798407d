package app.welrerex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.welrerex.ops.PlayUpdater
import app.welrerex.ops.UpdateState
import app.welrerex.net.SessionDto
import app.welrerex.privacy.PhotoResize
import app.welrerex.session.Session
import app.welrerex.ui.WelrerexTheme
import app.welrerex.ui.EditScreen
import app.welrerex.ui.ListScreen
import app.welrerex.ui.LoginScreen
import app.welrerex.ui.SettingsScreen
import app.welrerex.ui.UpdateRequiredScreen
import app.welrerex.ui.UpdateSuggestedBar
import app.welrerex.sync.SyncWorker
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Single-activity Compose host. Reads [Graph] (owns auth + the offline store). */
class MainActivity : ComponentActivity() {
    // ── OAuth return rendezvous ──
    /** Whether a sign-in window is open. Set on open, cleared on a normal
     *  return, so onResume can tell "walked back" from "completed then resumed". */
    private var webWindowOpen = false

    /** Return URLs of finished web sign-ins, delivered by [takeLoginReturn].
     *  This is a [Channel], not a StateFlow: every send is processed as its
     *  own event, even when its value repeats an earlier one. */
    val loginReturns = Channel<String>(Channel.UNLIMITED)

    /** Set by [onResume] when the sign-in window was closed without finishing.
     *  Consumed by the Compose tree to surface a localized message on the login screen. */
    private val webCancelled = mutableStateOf(false)
    /** Set by an [ACTION_NEW_MEMO] intent; consumed by the Compose tree to open the editor. */
    private val openNewMemo = mutableStateOf(false)
    /** Picked photo local paths, consumed by the editor on save (max 3). */
    private val photos = mutableStateOf<List<String>?>(null)
    private val photoError = mutableStateOf<String?>(null)

    fun onPhotoPicked(uri: Uri) = onPhotosPicked(listOf(uri))

    fun onPhotosPicked(uris: List<Uri>) {
        // An empty list means nothing was picked. The earlier selection and error are left as they
        // were.
        if (uris.isEmpty()) return
        val done = mutableListOf<String>()
        runCatching {
            // The count is checked before any copy, so an oversized selection writes nothing to
            // disk. The picker is already limited to 3.
            if (uris.size > 3) {
                throw IllegalArgumentException(getString(R.string.err_photo_many, 3))
            }
            for (uri in uris) done += copyPhoto(uri)
        }.onSuccess {
            // A successful pick replaces any earlier selection rather than adding to it.
            photos.value = done.toList(); photoError.value = null
        }.onFailure { e ->
            // Roll back every downscale already copied this call — none reach the
            // memo, so each is an orphan.
            done.forEach { File(it).delete() }
            photos.value = null
            // The fallback covers exceptions that carry no message.
            photoError.value = e.message ?: getString(R.string.err_photo_attach)
        }
    }

    companion object {
        const val ACTION_NEW_MEMO = "app.welrerex.action.NEW_MEMO"
        /** OAuth return delivered from the in-place sign-in window; carries the raw
         *  return URL in [EXTRA_RETURN_URL]. */
        const val ACTION_LOGIN_RETURN = "app.welrerex.action.LOGIN_RETURN"
        const val EXTRA_RETURN_URL = "returnUrl"
    }

    /** Passes an OAuth return arriving as an Intent on to [loginReturns]. */
    internal fun takeLoginReturn(i: Intent?) {
        // A null intent, or one with any other action, is ignored.
        if (i?.action != ACTION_LOGIN_RETURN) return
        // The sign-in window got its result — a later resume is completion, not walk-back.
        webWindowOpen = false
        // Drop it if a session already exists (a second return racing the first) —
        // never surface a stale return URL as an unconsumed event to the next
        // login's collector.
        if ((application as WelrerexApp).graph.session == null) {
            // A missing extra is sent as an empty string. The channel is unlimited, so trySend is
            // never refused for lack of room.
            loginReturns.trySend(i.getStringExtra(EXTRA_RETURN_URL).orEmpty())
        }
    }

    override fun onResume() {
        super.onResume()
        // A resume while the sign-in window is still marked open means the user
        // closed it without finishing.
        if (webWindowOpen) {
            webWindowOpen = false // consumed; a later resume is not a walk-back
            val graph = (application as WelrerexApp).graph
            // The cancellation message is raised only when cancel() returns true.
            if (graph.webLogin.cancel()) {
                webCancelled.value = true
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The login return is checked separately, because takeLoginReturn filters on its own
        // action.
        if (intent.action == ACTION_NEW_MEMO) openNewMemo.value = true
        takeLoginReturn(intent) // OAuth return from the in-place window
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = (application as WelrerexApp).graph
        // Background sync is queued at launch only when a session already exists.
        if (graph.session != null) SyncWorker.enqueue(this)
        if (intent?.action == ACTION_NEW_MEMO) openNewMemo.value = true
        takeLoginReturn(intent) // OAuth return that started the activity
        // Setup runs on the lifecycle scope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch { graph.setup() }
        val updater = PlayUpdater(AppUpdateManagerFactory.create(this))

        setContent {
            WelrerexTheme {
                Surface {
                    val scope = rememberCoroutineScope()
                    // Seed from an existing session so a relaunch skips the login screen.
                    val sessionState = remember { mutableStateOf(graph.session) }
                    var session by sessionState
                    val pageState = remember { mutableStateOf<Page>(Page.List) }
                    var page by pageState
                    val busyState = remember { mutableStateOf(false) }
                    var busy by busyState
                    val errorState = remember { mutableStateOf<String?>(null) }
                    var error by errorState
                    val updateState = remember { mutableStateOf<UpdateState>(UpdateState.Ok) }
                    var update by updateState

                    LaunchedEffect(Unit) { sealLegacyAndCheckUpdate(graph, updateState) }
                    val openUpdate: (String?) -> Unit = { url -> scope.launch { openUpdate(updater, this@MainActivity, url) } }

                    val pick = rememberLauncherForActivityResult(
                        ActivityResultContracts.PickMultipleVisualMedia(3),
                    ) { uris -> onPhotosPicked(uris) }
                    // Copying the delegated state into a local lets the is-checks below smart-cast
                    // it.
                    val u = update

                    val finishLogin: suspend (suspend () -> SessionDto?) -> Unit = { get ->
                        finishLogin({ get()!! }, this@MainActivity, graph, sessionState, errorState, busyState)
                    }

                    // Handles the OAuth returns that reach [loginReturns] while this
                    // composition is alive.
                    LaunchedEffect(Unit) {
                        collectLoginReturns(this@MainActivity, graph, finishLogin, busyState, errorState)
                    }
                    // An ACTION_NEW_MEMO intent opens the editor once signed in.
                    if (openNewMemo.value && session != null) {
                        // The flag is cleared before navigating, so later recompositions don't
                        // reopen the editor. Without a session the flag stays set until sign-in.
                        openNewMemo.value = false
                        photos.value = null; error = null; page = Page.Edit(null)
                    }

                    // A required update hides every other screen, the login screen included.
                    if (u is UpdateState.Required) {
                        UpdateRequiredScreen(u.message) { openUpdate(u.url) }
                        return@Surface
                    }

                    // The local copy allows smart-casting the delegated session to non-null.
                    val sess = session
                    if (sess == null) {
                        // onResume flagged a sign-in window closed without finishing:
                        // surface the message once, then clear the flag.
                        if (webCancelled.value) { webCancelled.value = false; busy = false; error = getString(R.string.login_cancelled) }
                        LoginScreen(busy, error, graph.loginOptions) { provider ->
                            busy = true; error = null // busy until the login finishes
                            if (provider in graph.webProviders) {
                                // This is set before the window opens, so the next onResume
                                // without a return counts as a walk-back.
                                webWindowOpen = true
                                // Roll back if the sign-in window can't be opened.
                                runCatching { graph.openBrowser(this@MainActivity, graph.webLogin.start(provider)) }
                                    .onFailure { e -> webWindowOpen = false; graph.webLogin.cancel(); busy = false; error = getString(R.string.err_login, e.message.orEmpty()) }
                            } else {
                                scope.launch { launchProviderLogin(graph, provider, this@MainActivity, finishLogin) } // busy already on from above
                            }
                        }
                        return@Surface
                    }

                    val repo = graph.repository!!
                    // remember keeps the same flow across recompositions, so collection isn't
                    // restarted each time. The values are empty until the first emission.
                    val memos by remember { repo.observe() }.collectAsState(emptyList())
                    val pending by remember { repo.observePending() }.collectAsState(0)
                    // Until the network flow emits, the app is treated as online.
                    val online by remember { graph.network.online() }.collectAsState(true)

                    when (val p = page) {
                        Page.Settings -> {
                            SettingsScreen(
                                name = sess.name,
                                provider = sess.provider,
                                server = graph.baseUrl,
                                onLogout = { scope.launch { logout(graph, sessionState, pageState) } },
                                onBack = { page = Page.List },
                                onDeleteAccount = { scope.launch { deleteAccountAndReport(graph, this@MainActivity, sessionState, pageState, errorState) } },
                                message = error,
                                onLogoutAll = { scope.launch { logoutAll(graph, sessionState, pageState, errorState, this@MainActivity) } },
                                // Opens the privacy page in the browser.
                                onOpenPrivacy = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(graph.baseUrl.trimEnd('/') + "/privacy"))) },
                            )
                        }
                        is Page.Edit -> {
                            val memo = p.memo
                            // A fresh selection's count wins over the memo's stored photo count.
                            // photoError takes precedence over the general error.
                            EditScreen(
                                initial = memo,
                                photoLabel = photos.value?.let { getString(R.string.photo_chosen, it.size) } ?: memo?.photoCount?.takeIf { it > 0 }?.let { getString(R.string.photo_has, it) },
                                error = photoError.value ?: error,
                                onPickPhoto = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                                onSave = { text, pinned, tags ->
                                    scope.launch { saveMemo(repo, p, text, pinned, tags, photos, this@MainActivity, pageState, errorState) }
                                },
                                onDelete = memo?.let { m ->
                                    { scope.launch { deleteMemo(repo, m, this@MainActivity, pageState) } }
                                },
                                onBack = { page = Page.List },
                            )
                        }
                        // Opening the editor clears photos and both errors, so an earlier
                        // selection or message doesn't carry into the new page.
                        Page.List -> ListScreen(
                            memos = memos,
                            pending = pending,
                            onNew = { photos.value = null; error = null; photoError.value = null; page = Page.Edit(null) },
                            onOpen = { memo -> photos.value = null; error = null; photoError.value = null; page = Page.Edit(memo) },
                            onSettings = { page = Page.Settings },
                            onRefresh = { scope.launch { syncMemos(repo, this@MainActivity) } },
                            online = online,
                            top = {
                                if (u is UpdateState.Suggested) {
                                    // Dismissing only resets the remembered state. A new
                                    // composition runs the update check again.
                                    UpdateSuggestedBar(u.message, { openUpdate(u.url) }) { update = UpdateState.Ok }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    /** Copies a picked image into the cache, checks its size and stores a
     *  downscaled copy; returns the stored file's path. */
    private fun copyPhoto(uri: Uri): String {
        val type = contentResolver.getType(uri)
        // A null type from the resolver fails this check as well, so unknown content is refused
        // before anything is copied.
        require(type == "image/png" || type == "image/webp" || type == "image/jpeg" || type == "image/heic") {
            getString(R.string.err_photo_type)
        }
        // A random name keeps picks that run close together from writing into the same cache file.
        val tmp = File(cacheDir, "pick-" + UUID.randomUUID())
        try {
            // openInputStream can return null. That turns into a thrown error whose message
            // reaches photoError.
            val input = contentResolver.openInputStream(uri) ?: error(getString(R.string.err_photo_open))
            input.use { source -> FileOutputStream(tmp).use { target -> source.copyTo(target) } }
            // The size is checked on the raw copy before decoding, so a file over 40 MiB
            // (41,943,040 bytes) is refused without being downscaled.
            require(tmp.length() <= 40L * 1024 * 1024) { getString(R.string.err_photo_big) }
            val r = PhotoResize.shrink(tmp, File(filesDir, "photos"))
            // This limit applies to the downscaled result: 5 MiB is 5,242,880 bytes. An image that
            // stays larger after shrinking is refused even if it passed the 40 MiB raw check.
            val fits = r.bytes <= 5L * 1024 * 1024
            // A refused copy is deleted, so nothing is left behind in the photos folder.
            if (!fits) r.file.delete()
            require(fits) { getString(R.string.err_photo_still_big) }
            return r.file.absolutePath
        } finally {
            // The cache copy is removed on success and on every failure. Only the downscaled file
            // under filesDir/photos outlives this call.
            tmp.delete()
        }
    }

}
