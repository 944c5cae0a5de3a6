package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.dalnorel.stubs.StandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** The Compose semantics nodes of the activity's screen, unmerged, in tree order (laid out first: lazy lists compose their items there). */
@OptIn(ExperimentalComposeUiApi::class)
fun Activity.nodes(): List<SemanticsNode> {
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return views(window.decorView).filterIsInstance<RootForTest>().flatMap { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

fun Activity.texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

/** Types [text] into the [index]-th text field of the screen. */
fun Activity.type(index: Int, text: String) {
    nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    settle { true }
}

/** Clicks (or long-presses, with [action] OnLongClick) the nearest holder of the text or content description [text]. */
fun Activity.click(text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
    var n: SemanticsNode? = nodes().first {
        it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
    }
    while (n != null && n.config.getOrNull(action) == null) n = n.parent
    n!!.config[action].action!!()
    settle { true }
}

/** Picks the list item [label] of the latest alert dialog (a menu or a choice). */
fun pickInLatestDialog(label: String) {
    val d = ShadowAlertDialog.getLatestAlertDialog()
    shadowOf(d).clickOnItem((0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it) == label })
}

/** Runs the main looper (network calls run on real threads) until [done] holds or 10 s pass. */
fun settle(done: () -> Boolean): Boolean {
    wakeCompose()
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done() || System.currentTimeMillis() > end) return done()
        Thread.sleep(20)
    }
}

/**
 * Robolectric empties the main looper between tests; Compose's main dispatcher, when its message was
 * queued then, waits for it forever and the next test's screens stop recomposing. Posting its callback
 * again wakes it.
 */
private fun wakeCompose() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    d.choreographer.postFrameCallback(AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d) as Choreographer.FrameCallback)
}

/** Points the app at the stand-in and saves its panel login, as LoginActivity does. */
fun loginToStandIn() {
    System.setProperty("dalnorel.backend", StandIn.start())
    RuntimeEnvironment.getApplication().getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
        .putString("xtream_server", StandIn.panelUrl).putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
}
