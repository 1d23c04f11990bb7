package space.constellations

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives a Compose activity through its semantics tree, as a finger would. */
class Ui(private val activity: Activity) {
    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Compose roots of this activity's windows: its own first, its dialogs after it. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        val dialogs = views.filter { v -> v !== activity.window.decorView &&
            generateSequence(v.context) { (it as? android.content.ContextWrapper)?.baseContext }.any { it === activity } }
        return (listOf(activity.window.decorView) + dialogs).mapNotNull { root(it) }.distinct()
    }

    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Robolectric draws no frames, so the layout a frame would run (new rows, a new sheet) is asked for first. */
    private fun nodes(top: Boolean = false): List<SemanticsNode> {
        roots().forEach { it.view.requestLayout() }
        idle()
        return roots().let { if (top) it.reversed() else it }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    /** Every text on screen, fields included. */
    fun texts(): List<String> = nodes().mapNotNull { n ->
        (textOf(n).takeIf { it.isNotEmpty() } ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Taps the node showing [text] (the topmost window's first): itself or its nearest clickable ancestor. */
    fun tap(text: String) {
        val all = nodes(top = true)
        val n = all.firstOrNull { textOf(it) == text } ?: all.firstOrNull { textOf(it).contains(text) }
            ?: error("no \"$text\" in ${texts()}")
        var c: SemanticsNode? = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        (c ?: error("\"$text\" is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Taps the control that follows the label [text] (a switch beside it, say). */
    fun tapAfter(text: String) {
        val all = nodes()
        all.dropWhile { textOf(it) != text }.drop(1).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: error("nothing to tap after \"$text\"")
        idle()
    }

    /** Types into the [index]th text field, or the first one after the label [after]; [submit] presses the keyboard's action. */
    fun type(text: String, index: Int = 0, after: String? = null, submit: Boolean = false) {
        val all = nodes()
        val from = if (after == null) all else all.dropWhile { textOf(it) != after }
        val f = from.filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(if (after == null) index else 0)
            ?: error("no text field ${after ?: index}")
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        if (submit) f.config[SemanticsActions.OnImeAction].action!!.invoke()
        idle()
    }
}
