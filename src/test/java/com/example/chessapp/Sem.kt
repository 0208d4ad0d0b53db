/*
 * Finds and clicks Compose nodes by walking the view hierarchy for Compose roots and reading their
 * merged semantics trees. find returns the first node with any text that contains the given
 * substring. click runs that node's OnClick action and then idles, so the next lookup sees the
 * recomposed screen.
 */
package com.example.chessapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Finds and clicks Compose nodes through the semantics tree (Compose ui-test is not served). */
object Sem {
    /**
     * Gives 250 ms of looper time in five 50 ms steps, so work posted during one step can still
     * run in a later step.
     */
    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    fun nodes(root: View) = roots(root).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()
    fun allTexts(root: View) = nodes(root).flatMap { texts(it) }
    /**
     * This is a substring match, so the label also matches a longer text that contains it; the
     * first match in tree order wins.
     */
    fun find(root: View, text: String) = nodes(root).firstOrNull { n -> texts(n).any { it.contains(text) } }
    fun click(root: View, text: String) = click(find(root, text) ?: error("no node with text '$text'"))
    fun click(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!(); idle() }
}
