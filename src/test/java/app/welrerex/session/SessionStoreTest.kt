/*
 * Checks SessionStore over Robolectric's SharedPreferences, with KeystoreCipher using the
 * in-memory keystore that install() adds before each test. A saved session reads back through a
 * new store without the token in plain text, and a cleared, tampered or non-box entry loads as
 * null.
 */
package app.welrerex.session

import android.app.Application
import android.content.Context
import app.welrerex.stubs.install
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the store alone, without the app's Graph
class SessionStoreTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
    private val s = Session("tok-1", "u1", "google", "김하나")

    @Before fun keystore() = install()

    @Test fun sessionIsKeptSealedAcrossStoresUntilCleared() {
        SessionStore(prefs, KeystoreCipher()).save(s)
        assertFalse(prefs.getString("s", null)!!.contains("tok-1"))
        assertEquals(s, SessionStore(prefs, KeystoreCipher()).load())
        SessionStore(prefs, KeystoreCipher()).clear()
        assertNull(SessionStore(prefs, KeystoreCipher()).load())
    }

    @Test fun unreadableBoxLoadsAsSignedOut() {
        val store = SessionStore(prefs, KeystoreCipher())
        store.save(s)
        // Swapping the last eight characters of the stored Base64 corrupts the sealed data; load
        // is expected to give null rather than throw.
        prefs.edit().putString("s", prefs.getString("s", null)!!.dropLast(8) + "AAAAAAA=").commit()
        assertNull(store.load())
        prefs.edit().putString("s", "not a box").commit()
        assertNull(store.load())
    }
}
