package com.dalnorel.androidtv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The README's start: launches the app under Robolectric and plays the user's steps, one a line
 * (from the arguments, else from standard input):
 *   key NAME (DPAD_DOWN, DPAD_CENTER, BACK, 5, CHANNEL_UP, GUIDE, PROG_RED…) · hold NAME (a long press) ·
 *   text STRING · click TEXT (a field's label focuses the field) · wait SECONDS · shot FILE.png
 * The first argument may name the activity to open (default: the launcher, NativeHomeActivity).
 * The stand-in servers of stubs/ start first, on port 8099 (-Dstubs.port), and the app is
 * pointed at them.
 * After each step it prints the foreground activity and the texts of its screen, of a dialog that shows
 * (key, click and text then act on the dialog) and of the toasts of the step.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        var steps = args.toList()
        if (steps.firstOrNull()?.endsWith("Activity") == true) {
            System.setProperty("start.activity", steps.first()); steps = steps.drop(1)
        }
        if (steps.isEmpty()) steps = generateSequence(::readLine).toList()
        System.setProperty("start.steps", steps.joinToString("\n"))
        val backend = com.dalnorel.stubs.StandIn.start(System.getProperty("stubs.port")?.toInt() ?: 8099)
        System.setProperty("dalnorel.backend", backend)
        println("stand-in servers: http://$backend (panel user ${com.dalnorel.stubs.StandIn.USER} / ${com.dalnorel.stubs.StandIn.PASS})")
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val current get() = stack.last().get()
    private val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private var toastsShown = 0

    @Test
    fun run() {
        val name = System.getProperty("start.activity") ?: "NativeHomeActivity"
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.dalnorel.androidtv.$name") as Class<Activity>
        // A TV has no touch mode: focus moves with the remote.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        com.dalnorel.stubs.AacDecoder.install()
        stack += Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls)).setup()
        settle(3.0)
        show("start $name")
        if (stack.isEmpty()) return
        for (step in System.getProperty("start.steps").lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "key" -> pressKey(arg)
                "hold" -> pressKey(arg, hold = true)
                "text" -> typeText(arg)
                "click" -> click(arg)
                "wait" -> settle(arg.toDoubleOrNull() ?: 1.0)
                "shot" -> shot(arg)
                else -> println("?? unknown step: $step")
            }
            settle(if (verb == "wait") 0.0 else 1.0)
            show(step)
            if (stack.isEmpty()) break
        }
    }

    /** Runs the main looper for [seconds] of real time, so network threads can finish. */
    private fun settle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            Thread.sleep(50)
        } while (System.nanoTime() < end && stack.isNotEmpty())
    }

    /** Starts the activities the app asked for and drops the finished ones. */
    private fun follow() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            val className = intent.component?.className ?: continue
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                stack.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
                stack.clear()
            } else stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup()
        }
        val top = stack.lastOrNull()
        stack.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); stack.remove(it) }
        if (stack.isNotEmpty() && stack.last() !== top) stack.last().restart().resume()
    }

    /** The remote: a physical keyboard with a D-pad. */
    private val remote by lazy {
        ShadowInputDevice.makeInputDeviceNamed("remote").also { ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD) }
    }

    private fun pressKey(name: String, hold: Boolean = false) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        if (code == KeyEvent.KEYCODE_UNKNOWN) return println("?? unknown key: $name")
        // As on a TV, the first key gives the screen focus (Compose moves it on from there).
        if (current.currentFocus == null) views(current.window.decorView).firstOrNull { it is RootForTest }?.requestFocus()
        // From a remote (text fields let only its arrows move focus), to the window in front at the press (a dialog that shows,
        // else the activity); as on a TV, the release goes to that window too, even if a dialog opened while the key was held.
        val source = if (name.uppercase().startsWith("DPAD")) InputDevice.SOURCE_DPAD else InputDevice.SOURCE_KEYBOARD
        val window: Window.Callback = dialog ?: current
        fun send(action: Int) = window.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, source).also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) })
        send(KeyEvent.ACTION_DOWN)
        if (hold) settle(ViewConfiguration.getLongPressTimeout() / 1000.0 + 0.6)
        send(KeyEvent.ACTION_UP)
    }

    private fun typeText(text: String) {
        dialog?.let { d -> return (d.currentFocus as? TextView)?.append(text) ?: println("?? no focused text field") }
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.SetText) != null }
        if (field != null) {
            // Inserted at the cursor, so a password field (which reads back dots) keeps its text.
            field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action?.invoke(AnnotatedString(text))
            return
        }
        val view = current.currentFocus as? TextView ?: return println("?? no focused text field")
        view.append(text)
    }

    private fun click(text: String) {
        dialog?.let { d -> return clickIn(d, text) }
        val node = nodes().firstOrNull { texts(it).any { t -> t == text } } ?: nodes().firstOrNull { texts(it).any { t -> t.contains(text) } }
        var n = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        if (n?.config?.contains(SemanticsProperties.Disabled) == true) return println("?? disabled: $text")
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
        if (action != null) { action(); return }
        // A field's label: focus the text field that follows it.
        val all = nodes()
        val field = node?.let { all.drop(all.indexOfFirst { a -> a.id == it.id }.coerceAtLeast(0)).firstOrNull { f -> f.config.getOrNull(SemanticsActions.SetText) != null } }
        field?.config?.getOrNull(SemanticsActions.RequestFocus)?.action?.let { it(); return }
        val view = views(current.window.decorView).firstOrNull { (it as? TextView)?.text?.toString() == text }
        if (view?.isEnabled == false) println("?? disabled: $text") else if (view != null) view.performClick() else println("?? nothing to click: $text")
    }

    /** A dialog's list item, button or choice: the one whose text is [text] (else contains it). */
    private fun clickIn(d: Dialog, text: String) {
        val shown = shownTextViews(d.window!!.decorView)
        var v: View? = shown.firstOrNull { it.text.toString() == text } ?: shown.firstOrNull { it.text.contains(text) }
        while (v != null && !v.isClickable && (v.parent as? View)?.let { it is AbsListView } != true) v = v.parent as? View
        val list = v?.parent as? AbsListView
        val position = list?.getPositionForView(v) ?: 0
        when {
            v == null -> println("?? nothing to click: $text")
            !v.isEnabled -> println("?? disabled: $text")
            list != null -> list.performItemClick(v, position, list.getItemIdAtPosition(position))
            else -> v.performClick()
        }
    }

    private fun shot(path: String) {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${File(path).absolutePath}")
    }

    private fun show(step: String) {
        println("> $step")
        if (stack.isEmpty()) return println("(the app closed)")
        println("[${current.javaClass.simpleName}]")
        val seen = LinkedHashSet<String>()
        shownTextViews(current.window.decorView).forEach { seen += it.text.toString() }
        nodes().forEach { seen += texts(it) }
        seen.forEach { println("  $it") }
        dialog?.let { d ->
            println("[dialog]")
            shownTextViews(d.window!!.decorView).forEach { println("  ${it.text}") }
        }
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        toasts.drop(toastsShown).forEach { println("[toast] ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
        toastsShown = toasts.size
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        views(current.window.decorView).filterIsInstance<RootForTest>().forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun shownTextViews(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
