/*
 * Starts the main activity under Robolectric with frames paused at a 16 ms delay, then reads the
 * Compose semantics of both the activity window and the newest dialog window through Sem. It
 * checks that each menu label is a clickable node, that the permission dialog shows its title and
 * text, and that clicking local play brings up the game title. Sem.idle has to follow setup and
 * each click, because with the choreographer paused the screen only advances when the main looper
 * is advanced.
 */
package com.example.chessapp

import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun pauseFrames() {
        // While paused, frame callbacks run only when the looper is advanced, so Sem.idle decides
        // when composition happens.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity
     * controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    // A frame left pending would stall the next test's screen.
    @After fun end() { controller.pause().stop().destroy(); Sem.idle() }

    /** First start: the menu, the mesh permission dialog over it; "local play" opens the game. */
    @Test
    fun startShowsMenuAndPermissionDialogAndLocalPlayOpensGame() {
        val activity = controller.setup().get()
        Sem.idle()
        val root = activity.window.decorView
        // The dialog has its own window, so its nodes cannot be reached from the activity's decor
        // view.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The README's start command: print what the first screen shows.
        println((Sem.allTexts(root) + Sem.allTexts(dialog)).joinToString("\n"))
        for (id in listOf(R.string.menu_local_play, R.string.menu_quick_ai, R.string.menu_vs_ai, R.string.menu_puzzles,
            R.string.menu_vs_player, R.string.menu_settings, R.string.menu_account, R.string.menu_friends)) {
            val button = Sem.find(root, activity.getString(id))
            // A node with the label that has no OnClick action still fails, with the label as the
            // message.
            assertTrue(activity.getString(id), button?.config?.contains(SemanticsActions.OnClick) == true)
        }
        assertNotNull(Sem.find(dialog, activity.getString(R.string.mesh_permission_title)))
        assertNotNull(Sem.find(dialog, activity.getString(R.string.mesh_permission_text)))

        Sem.click(root, activity.getString(R.string.menu_local_play))
        assertNotNull(Sem.find(root, activity.getString(R.string.game_title)))
    }
}
