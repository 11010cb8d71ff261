/*
 * Drives an activity's Compose UI inside Robolectric without the Compose test rule. It finds the
 * Compose root view under the window, flattens the unmerged semantics tree and matches nodes by
 * the text they carry. Clicks and typing invoke the nodes' semantics actions directly, then settle
 * the main looper so callers see the recomposed screen. waitFor pairs looper idling with real
 * sleeps, since work off the main thread needs wall-clock time.
 */
package com.draradex.companion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives TVBoxApp through the Compose semantics tree, as a user would, for tests and the start. */
object Screen {
    fun settle() {
        // Five 50 ms passes rather than one: each pass runs what the previous one posted, so a
        // change can move through several posted stages; 250 ms of looper time in all.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** Lets the app's background work (ADB, WebSocket, HTTPS) finish: idles the main looper until [done] or [seconds] pass. */
    fun waitFor(seconds: Long, done: () -> Boolean): Boolean {
        // A wall-clock deadline, because settle advances only the looper's own clock.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            settle()
            if (done()) return true
            Thread.sleep(50)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    private fun root(activity: Activity): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = when {
            v is ViewRootForTest -> v
            // Depth-first; the first ViewRootForTest found is used.
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView) ?: error("no Compose root view")
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Unmerged, so a button's label sits on a child node; click and type look one level down
        // for it.
        walk(root(activity).semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }

    /** Clicks the clickable node that shows [label] (itself or through a child). */
    fun click(activity: Activity, label: String) {
        // Only direct children are searched for the label, and the first match in tree order wins.
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (n.texts().contains(label) || n.children.any { label in it.texts() })
        } ?: error("no clickable '$label' in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (n.texts().contains(label) || n.children.any { label in it.texts() })
        } ?: error("no text field '$label' in ${texts(activity)}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun capture(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { check(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        return file
    }
}
