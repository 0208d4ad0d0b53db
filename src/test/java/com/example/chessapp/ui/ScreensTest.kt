package com.example.chessapp.ui

import android.app.Activity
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var a: Activity
    private val v get() = a.window.decorView
    private fun click(label: Int) = Sem.click(v, a.getString(label))

    @Before fun start() {
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Sem.idle()
    }

    @Test fun settingsRelay() {
        click(R.string.menu_settings)
        val before = SyncSettings(a).relayEnabled
        click(R.string.settings_relay)
        assertEquals(!before, SyncSettings(a).relayEnabled)
    }

    @Test fun accountNameAndLevel() {
        click(R.string.menu_account)
        fun saveName(s: String) {
            Sem.nodes(v).first { SetText in it.config }.config[SetText].action!!(AnnotatedString(s))
            Sem.idle()
            click(R.string.account_save)
        }
        saveName("Аня")
        assertEquals("Аня", ProfileStore.get().name)
        saveName("  ")
        assertEquals("Аня", ProfileStore.get().name)
        click(R.string.account_choose_level)
        Sem.click(v, "2000")
        assertEquals(2000, ProfileStore.get().elo)
    }

    @Test fun permissionsListAndCopyLog() {
        click(R.string.menu_settings); click(R.string.perm_title)
        val texts = Sem.allTexts(v)
        AppPermissions.meshCity.forEach { p -> assertTrue(p, texts.any { it.contains(p.substringAfterLast('.')) }) }
        NetworkLog.log("test", "line")
        click(R.string.diag_copy_log)
        assertEquals(NetworkLog.text(), a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }
}
