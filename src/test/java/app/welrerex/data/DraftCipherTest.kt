/*
 * Checks the two kinds of cipher draftCipherFor returns: a KeystoreCipher gives a
 * KeystoreDraftCipher, and another TokenCipher is wrapped in a TokenDraftCipher. Both must refuse
 * a box opened under a different AAD string.
 */
package app.welrerex.data

import android.app.Application
import app.welrerex.session.KeystoreCipher
import app.welrerex.session.TokenCipher
import app.welrerex.stubs.install
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the store alone, without the app's Graph
class DraftCipherTest {
    @Before fun keystore() = install()

    @Test fun keystoreDraftsOpenOnlyUnderTheirAadUntilDestroyed() {
        val c = draftCipherFor(KeystoreCipher())
        assertTrue(c is KeystoreDraftCipher)
        val box = c.seal("점심 잘 드심", "memo|a|body")
        assertTrue(box.startsWith(DRAFT_PREFIX))
        assertEquals("점심 잘 드심", c.open(box, "memo|a|body"))
        // Changing the AAD from memo|a|body to memo|b|body makes opening throw, so a box copied to
        // another row does not open.
        assertThrows(Exception::class.java) { c.open(box, "memo|b|body") }
        c.destroy()
        // After destroy, opening throws IllegalStateException even under the right AAD.
        assertThrows(IllegalStateException::class.java) { c.open(box, "memo|a|body") }
    }

    @Test fun otherTokenCipherIsWrappedAndRefusesSwappedRows() {
        val c = draftCipherFor(object : TokenCipher {
            // The reversing cipher binds no AAD of its own, so the refusal of vmemo|2 below comes
            // from the wrapper.
            override fun encrypt(plain: String) = plain.reversed()
            override fun decrypt(box: String) = box.reversed()
        })
        assertTrue(c is TokenDraftCipher)
        val box = c.seal("산책", "vmemo|1")
        assertEquals("산책", c.open(box, "vmemo|1"))
        assertThrows(IllegalArgumentException::class.java) { c.open(box, "vmemo|2") }
    }
}
