/*
 * Gates entry to the native home screen, then shows it. Xtream server, user and password come from
 * the "dalnorel-native" preferences; if any is blank the user goes to LoginActivity. If no profile
 * other than "default" exists, or "default" is active, the user goes to ProfilesActivity with
 * setupMode. Past both gates it builds the XtreamClient, clears hidden categories when too many
 * have piled up, starts RemoteServer, and gives HomeScreen the client plus callbacks that each
 * launch another activity. Window flags are set before setContent, and xtream is assigned only on
 * the path that reaches the UI.
 */
package com.dalnorel.androidtv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface

/**
 * Activity Compose UI de l'accueil natif.
 *
 * Si l'utilisateur n'est pas loggue (serveur, user ou password absents), on redirige
 * vers LoginActivity. S'il n'existe que le profil default, ou si le profil actif est
 * le default, on redirige vers ProfilesActivity en mode setup.
 */
class NativeHomeActivity : ComponentActivity() {

    /**
     * Assigned only after both redirect checks pass; the early-return paths leave it unset, but
     * the callbacks that read it are only created on the path that assigns it.
     */
    private lateinit var xtream: XtreamClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // IMMERSIVE : plein ecran AVANT setContent
        @Suppress("DEPRECATION")
        run {
            // Keeps the display awake for as long as this window is visible.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Hides the status and navigation bars; IMMERSIVE_STICKY lets an edge swipe show them
            // briefly without leaving immersive mode.
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
        // Cascade verif onboarding.
        // - 0 profil ajoute OU profil actif = default → redirige vers ProfilesActivity (onboarding)
        // - sinon OK, on affiche le Hero
        val prefs = getSharedPreferences("dalnorel-native", MODE_PRIVATE)
        // getString returns a nullable type even with a "" default, so the check below uses
        // isNullOrBlank.
        val user = prefs.getString("xtream_user", "")
        val pass = prefs.getString("xtream_pass", "")
        val server = prefs.getString("xtream_server", "")
        // Any one blank value is enough to redirect, and whitespace-only text counts as blank.
        if (server.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
            // Pas loggue : retour au Login
            startActivity(Intent(this, LoginActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK replaces the whole task, so Back from Login cannot
                // return here; finish plus return stops the rest of onCreate.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            finish(); return
        }
        val existingProfiles = ProfilesStore.list(this)
        val activeId = ProfilesStore.activeId(this)
        // all is true on an empty list, so either test catches "no real profile". For example,
        // [default] gives true and [default, kids] gives false.
        val onlyDefault = existingProfiles.isEmpty() || existingProfiles.all { it.id == "default" }
        // Even when other profiles exist, an active "default" still forces setup. For example,
        // [default, kids] with "default" active redirects.
        val isDefaultActive = activeId == "default"
        if (onlyDefault || isDefaultActive) {
            startActivity(Intent(this, ProfilesActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("setupMode", true)
            })
            finish(); return
        }
        // server, user and pass smart-cast to non-null here because isNullOrBlank returned false
        // for each.
        xtream = XtreamClient(server, user, pass)

        // Purge defensive des hiddencats. Si l'utilisateur a > 100 cats
        // masquees, c'est tres probablement par erreur. On purge
        // les hiddencats pour eviter que des rayons entiers disparaissent silencieusement.
        try {
            // Sums hidden categories over series, VOD and live. For example, 60+30+15=105 triggers
            // the reset, while a total of exactly 100 does not.
            val totalHidden = HiddenStore.hiddenCats(this, HiddenStore.Kind.SERIES).size +
                              HiddenStore.hiddenCats(this, HiddenStore.Kind.VOD).size +
                              HiddenStore.hiddenCats(this, HiddenStore.Kind.LIVE).size
            if (totalHidden > 100) {
                HiddenStore.clearKindCategories(this, HiddenStore.Kind.SERIES)
                HiddenStore.clearKindCategories(this, HiddenStore.Kind.VOD)
                HiddenStore.clearKindCategories(this, HiddenStore.Kind.LIVE)
                // The message shows the count taken before clearing, since totalHidden was
                // computed first.
                Toast.makeText(this,
                    "⚠ $totalHidden catégories étaient masquées (probablement par erreur) — réinitialisées. Tout réapparaît.",
                    Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {}

        // Lance RemoteServer
        try { RemoteServer.start(this) } catch (e: Exception) {}

        // Captures the Activity so lambdas inside the composable content name it explicitly rather
        // than relying on an implicit receiver.
        val activity = this
        setContent {
            MaterialTheme {
                // 0xFF050505 is an opaque near-black ARGB colour behind the whole screen.
                Surface(modifier = Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    // Every callback starts its activity on top of this one with no extra flags.
                    // Movie and series callbacks pass the poster through xtream.proxiedImageUrl,
                    // so detail screens get the client's URL form rather than the raw icon field.
                    HomeScreen(
                        xtream = xtream,
                        onPlayMovie = { stream ->
                            val i = Intent(activity, MovieDetailActivity::class.java)
                            i.putExtra("streamId", stream.streamId)
                            i.putExtra("title", stream.name)
                            i.putExtra("poster", xtream.proxiedImageUrl(stream.streamIcon))
                            i.putExtra("ext", stream.containerExtension)
                            activity.startActivity(i)
                        },
                        onPlaySeries = { s ->
                            val i = Intent(activity, SeriesDetailActivity::class.java)
                            i.putExtra("seriesId", s.seriesId)
                            i.putExtra("title", s.name)
                            i.putExtra("poster", xtream.proxiedImageUrl(s.cover))
                            activity.startActivity(i)
                        },
                        onOpenPlatform = { platformId ->
                            val i = Intent(activity, PlatformDetailActivity::class.java)
                            i.putExtra("platformId", platformId)
                            activity.startActivity(i)
                        },
                        onVod = { activity.startActivity(Intent(activity, MoviesActivity::class.java)) },
                        onSeries = { activity.startActivity(Intent(activity, SeriesActivity::class.java)) },
                        onLive = { activity.startActivity(Intent(activity, LiveActivity::class.java)) },
                        onSearch = { activity.startActivity(Intent(activity, SearchActivity::class.java)) },
                        onFavoris = { activity.startActivity(Intent(activity, FavoritesActivity::class.java)) },
                        onHistorique = { activity.startActivity(Intent(activity, HistoriqueActivity::class.java)) },
                        onReglages = { activity.startActivity(Intent(activity, SettingsActivity::class.java)) },
                        onReplay = { activity.startActivity(Intent(activity, ReplayActivity::class.java)) },
                        onEpg = { activity.startActivity(Intent(activity, EPGActivity::class.java)) },
                        onDownloads = { activity.startActivity(Intent(activity, DownloadsActivity::class.java)) },
                        onAdult = { activity.startActivity(Intent(activity, AdultActivity::class.java)) },
                    )
                }
            }
        }
    }
}
