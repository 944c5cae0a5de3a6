/*
 * Tests DownloadManagerHelper and DownloadsActivity with real HTTP transfers from the StandIn
 * panel and from a throttled MockWebServer. Downloads are queued from a detail page, through the
 * helper directly, or with the bulk button. The tests then poll the rendered status lines with
 * settle and check the bytes on disk, the player intent for a finished file, and that removing a
 * download deletes both its file and its record.
 */
package com.dalnorel.androidtv

import android.app.Activity
import android.content.Intent
import android.text.format.Formatter
import com.dalnorel.stubs.StandIn
import com.dalnorel.stubs.s
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Téléchargements against the panel stand-in (issue 13): the downloads really fetch its clip over HTTP. */
@RunWith(RobolectricTestRunner::class)
class DownloadsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun login() = loginToStandIn()

    private inline fun <reified A : Activity> open(i: Intent = Intent(app, A::class.java)): A =
        Robolectric.buildActivity(A::class.java, i).setup().get()

    @Test
    fun aMovieQueuedFromItsDetailDownloadsPlaysAndIsDeletedWithItsFile() {
        // Clicking the button on the detail page queues the film; the detail activity itself is
        // not kept.
        open<MovieDetailActivity>(Intent(app, MovieDetailActivity::class.java).putExtra("streamId", 101).putExtra("title", "Le Dernier Convoi").putExtra("ext", "mp4"))
            .click("📥 Télécharger")
        val downloads = open<DownloadsActivity>()
        // The finished label includes the size of the exact byte count as Android formats it, so
        // it only matches once the download has completed.
        val done = "✅ Terminé · " + Formatter.formatShortFileSize(app, StandIn.movieMp4.size.toLong())
        assertTrue(settle { done in downloads.texts() })
        // single() also checks that exactly one download was recorded.
        val file = File(DownloadManagerHelper.list(app).single().localPath)
        assertTrue(file.readBytes().contentEquals(StandIn.movieMp4))

        downloads.click("Le Dernier Convoi")
        val play = shadowOf(downloads).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        // A finished download plays from its local file URI instead of the panel URL.
        assertEquals(file.toURI().toString(), play.getStringExtra("url"))

        downloads.click("🗑")
        assertFalse("Le Dernier Convoi" in downloads.texts())
        assertFalse(file.exists())
        assertTrue(DownloadManagerHelper.list(app).isEmpty())
    }

    @Test
    fun aDownloadRemovedWhileStreamingStopsAndLeavesNoFile() {
        // 256 kB sent 16 kB every 100 ms: the stream lasts about 1.6 s.
        val slow = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(ByteArray(256 * 1024))).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS)) }
        val id = DownloadManagerHelper.enqueue(app, slow.url("/film.mp4").toString(), "Lent")!!
        val path = DownloadManagerHelper.list(app).single().localPath
        // Waits until some bytes have arrived, so the removal happens mid-stream rather than
        // before the request starts.
        assertTrue(settle { (DownloadManagerHelper.status(app, id)?.downloaded ?: 0) > 0 })
        DownloadManagerHelper.remove(app, id)
        // Longer than the roughly 1.6 s stream, so a transfer that kept running after removal
        // would have finished and written its file.
        Thread.sleep(2_500)
        // Neither the final path nor a ".part" file next to it may remain.
        assertFalse(File(path).exists() || File("$path.part").exists())
        slow.shutdown()
    }

    @Test
    fun aFailedDownloadShowsTheHttpCode() {
        // The panel answers 404 for stream 999, and the row must show that exact code.
        DownloadManagerHelper.enqueue(app, XtreamClient(StandIn.panelUrl, StandIn.USER, StandIn.PASS).movieUrl(999, "mp4"), "Inconnu")
        val downloads = open<DownloadsActivity>()
        assertTrue(settle { "❌ Échec (HTTP 404)" in downloads.texts() })
    }

    @Test
    fun downloadAllMoviesReportsProgressOverTheSafeCatalogue() {
        open<MoviesActivity>()
        // MoviesActivity is opened only so the catalogue loads; the check waits until safeMovies
        // is filled.
        assertTrue(settle { InMemoryCatalog.safeMovies.value.isNotEmpty() })
        // Movies whose cat is "9" are left out of the expected total.
        val safe = StandIn.data.movies.count { it.s("cat") != "9" }
        val downloads = open<DownloadsActivity>()
        downloads.click("📥 Télécharger tous les films")
        // The progress line must reach the full count on both sides; for example, "📥 Films : 6 /
        // 6" for six movies.
        assertTrue(settle { "📥 Films : $safe / $safe" in downloads.texts() })
        assertTrue(settle { downloads.texts().count { it.startsWith("✅ Terminé") } == safe })
    }
}
