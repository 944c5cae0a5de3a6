package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.view.View
import android.view.ViewGroup
import com.dalnorel.stubs.StandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Points the app at the stand-in and saves its panel login, as LoginActivity does. First it clears
 * the "already posted" flags of Compose's main-thread dispatcher (one per JVM): Robolectric empties
 * the looper between tests, so a post left by the previous test never runs and, with the flags
 * still set, no coroutine or effect of this test would run either.
 */
fun loginToStandIn() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
        AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(main, false)
    System.setProperty("dalnorel.backend", StandIn.start())
    RuntimeEnvironment.getApplication().getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
        .putString("xtream_server", StandIn.panelUrl).putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
}

/** Runs the main looper until [cond] holds (network calls run on their own threads). */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalComposeUiApi::class)
fun Activity.nodes(): List<SemanticsNode> {
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return views(window.decorView).filterIsInstance<RootForTest>().flatMap { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** Texts, editable texts and content descriptions on screen. */
fun Activity.texts(): Set<String> = nodes().flatMap { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}.toSet()

/** Clicks the nearest clickable holding [text], then lets the screen settle. */
fun Activity.click(text: String) {
    var n: SemanticsNode? = nodes().first { text in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    n!!.config[SemanticsActions.OnClick].action!!()
    waitUntil { true }
}

/** Types [text] into the first text field. */
fun Activity.type(text: String) {
    nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    waitUntil { true }
}
