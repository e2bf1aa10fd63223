/*
 * Waits for the launched activity to go idle, then prints the on-screen text of its semantics tree
 * as an indented outline. It then renders the window's decor view into an ARGB bitmap and writes
 * that as a PNG. The rule's launch must come first, because the screen size and the tree are read
 * only after idle.
 */
package com.renvatix.gnsslogger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.renvatix.gnsslogger.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here: the application and MainActivity as the
 * manifest names them. Prints what the main screen shows and draws it to target/main-screen.png.
 * Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * The rule launches MainActivity before start() runs, which makes rule.activity available
     * inside it.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Composition and first layout must finish first; otherwise the tree may be incomplete and
        // the decor view's width or height zero, which createBitmap rejects.
        rule.waitForIdle()
        println("== ${rule.activity.application.javaClass.simpleName}, ${rule.activity.javaClass.simpleName}: the main screen shows")
        // The unmerged tree keeps each text and icon as its own node, instead of folding them into
        // a clickable parent.
        print(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "")
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        // PNG is lossless, so the quality 100 has no effect; use closes the stream even if
        // compress fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot (${root.width} x ${root.height} px): ${file.absolutePath}")
    }

    /**
     * A node with Text ["Start"] and description ["Record"] prints "Start (icon: Record)". Nodes
     * showing nothing print no line and add no indent, so their children appear at the parent's
     * depth.
     */
    private fun print(node: SemanticsNode, indent: String) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val shown = listOfNotNull(text, description?.let { "(icon: $it)" }).joinToString(" ")
        if (shown.isNotEmpty()) println(indent + shown)
        node.children.forEach { print(it, if (shown.isNotEmpty()) "$indent  " else indent) }
    }
}
