/*
 * Opens MainActivity before each test with frames paused. Each test moves through screens by
 * clicking labels through Sem and checks the result in the stores, not on screen. The settings
 * test toggles relaying; the account test types names through the SetText semantics action and
 * picks a level. The permissions test looks for each mesh permission on screen and copies the
 * network log to the clipboard.
 */
package com.example.chessapp.ui

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions.SetText
import androidx.compose.ui.text.AnnotatedString
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.Sem
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.settings.SyncSettings
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val c = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * These getters are read on each use, after start() has run setup.
     */
    private val a get() = c.get()
    private val v get() = a.window.decorView
    private fun click(label: Int) = Sem.click(v, a.getString(label))

    @Before fun start() {
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        c.setup(); Sem.idle()
    }

    // A frame left pending would stall the next test's screen.
    @After fun end() { c.pause().stop().destroy(); Sem.idle() }

    @Test fun settings() {
        click(R.string.menu_settings)
        // Reads the stored flag before and after the click, so the test holds whichever value
        // earlier tests left.
        val before = SyncSettings(a).relayEnabled
        click(R.string.settings_relay)
        assertEquals(!before, SyncSettings(a).relayEnabled)
    }

    @Test fun account() {
        click(R.string.menu_account)
        fun saveName(s: String) {
            // Types into the first node that accepts SetText, the same way typing into the field
            // would.
            Sem.nodes(v).first { SetText in it.config }.config[SetText].action!!(AnnotatedString(s))
            click(R.string.account_save)
        }
        saveName("Аня")
        assertEquals("Аня", ProfileStore.get().name)
        // A blank name is not saved, so the name from the previous save stays.
        saveName("  ")
        assertEquals("Аня", ProfileStore.get().name)
        click(R.string.account_choose_level)
        // Matches 2000 as a substring of a level option's text.
        Sem.click(v, "2000")
        assertEquals(2000, ProfileStore.get().elo)
    }

    @Test fun permissions() {
        click(R.string.menu_settings); click(R.string.perm_title)
        // Each permission is searched for by its last dotted segment, so a.b.NAME is found as
        // NAME.
        AppPermissions.mesh.forEach { p -> assertTrue(p, Sem.allTexts(v).any { it.contains(p.substringAfterLast('.')) }) }
        NetworkLog.log("t", "x")
        click(R.string.diag_copy_log)
        // The clipboard must hold exactly the current log text, including the line just logged.
        assertEquals(NetworkLog.text(), a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }
}
