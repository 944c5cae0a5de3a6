/*
 * Shows the profile picker and its inline creation form. ProfilesScreen reads the profiles and the
 * active id from ProfilesStore and hands every pick back through onChoose, where the activity
 * stores it as active and finishes. In setup mode the pick also launches NativeHomeActivity as the
 * root of a new task, and a freshly created profile is picked at once. Outside setup mode a new
 * profile is only appended to the on-screen row and the form closes. The form state lives in plain
 * remembered Compose state, so it is lost if the activity is recreated.
 */
package com.dalnorel.androidtv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/**
 * Profils : liste, création, choix du profil actif. En mode setup (extra setupMode), le profil
 * "default" n'est pas proposé et le choix ouvre l'accueil ; sinon le choix revient en arrière.
 */
class ProfilesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // An absent extra means false, the mode that returns to the caller.
        val setupMode = intent.getBooleanExtra("setupMode", false)
        setContent {
            MaterialTheme {
                ProfilesScreen(setupMode) { id ->
                    ProfilesStore.setActive(this, id)
                    // CLEAR_TASK with NEW_TASK drops the back stack, so Back from the home screen
                    // does not come back to this picker.
                    if (setupMode) startActivity(Intent(this, NativeHomeActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    // Finishes in both modes; outside setup mode this returns to the previous
                    // screen.
                    finish()
                }
            }
        }
    }
}

@Composable
fun ProfilesScreen(setupMode: Boolean, onChoose: (String) -> Unit) {
    val ctx = LocalContext.current
    // Read once; in setup mode the profile with id "default" is filtered out. Later additions are
    // appended to this list locally, not re-read from the store.
    var profiles by remember { mutableStateOf(ProfilesStore.list(ctx).filter { !setupMode || it.id != "default" }) }
    // Also read once, which is enough because choosing a profile finishes the activity.
    val activeId = remember { ProfilesStore.activeId(ctx) }
    // With no profile to show, the creation form is open from the start.
    var creating by remember { mutableStateOf(profiles.isEmpty()) }
    var name by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf(ProfileAvatars.all.first()) }
    var adult by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Runs each time creating flips, but it only calls animateProfilesScroll on the column's
    // scroll state when the form opens with profile cards above it.
    LaunchedEffect(creating) { if (creating && profiles.isNotEmpty()) animateProfilesScroll(scroll) }

    Column(Modifier.fillMaxSize().background(Color(0xFF050505)).verticalScroll(scroll)) {
        if (setupMode) {
            Column(Modifier.padding(start = 36.dp, top = 40.dp, bottom = 8.dp)) {
                Text("Qui regarde ?", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                Text("Choisis ou crée ton profil pour commencer.", color = Color(0xFFCCCCCC), fontSize = 13.sp)
            }
        } else {
            PageHeader("Profils", "Qui regarde ? Choisis un profil ou crée-en un.", "👤")
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 36.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Falls back to ProfileAvatars.defaultFor(p.id) when a profile has a null avatarUrl.
            profiles.forEach { p ->
                ProfileCard(p.name, p.avatarUrl ?: ProfileAvatars.defaultFor(p.id), p.id == activeId, p.isAdult) { onChoose(p.id) }
            }
            // A null URL makes this card draw the "+", and clicking it only opens the form.
            ProfileCard("Nouveau profil", null, active = false, adult = false) { creating = true }
        }
        if (creating) {
            Column(Modifier.padding(horizontal = 36.dp).width(520.dp)) {
                LoginField("Nom du profil", name, { name = it }, autoFocus = true)
                Spacer(Modifier.height(12.dp))
                Text("Avatar", fontSize = 11.sp, color = Color(0xFFAAAAAA))
                Spacer(Modifier.height(6.dp))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ProfileAvatars.all.forEachIndexed { i, url ->
                        AvatarCircle(url, "Avatar ${i + 1}", 64.dp, selected = url == avatar) { avatar = url }
                    }
                }
                Spacer(Modifier.height(12.dp))
                NavPillCompact("Profil adulte (18+) : ${if (adult) "oui" else "non"}", selected = adult) { adult = !adult }
                Spacer(Modifier.height(16.dp))
                // Disabled until the name has a non-blank character; the name is trimmed before
                // saving.
                LoginButton("Créer le profil", enabled = name.isNotBlank()) {
                    val p = ProfilesStore.add(ctx, name.trim(), adult, avatar)
                    // After a creation outside setup mode, the avatar and adult choice are kept
                    // and only the name is reset.
                    if (setupMode) onChoose(p.id) else { profiles = profiles + p; creating = false; name = "" }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun ProfileCard(name: String, avatarUrl: String?, active: Boolean, adult: Boolean, onClick: () -> Unit) {
    // Joins the badges that apply with " · ": active and adult gives "✓ Actif · 18+", and neither
    // gives an empty string, so no second line is drawn.
    val note = listOfNotNull("✓ Actif".takeIf { active }, "18+".takeIf { adult }).joinToString(" · ")
    Column(Modifier.width(120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AvatarCircle(avatarUrl, name, 110.dp, selected = active, onClick = onClick)
        Spacer(Modifier.height(8.dp))
        Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (note.isNotEmpty()) Text(note, color = Color(0xFF1A8FFF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** Avatar rond focusable ; sans URL, un "+" (création). Bordure blanche au focus, bleue si choisi. */
@Composable
private fun AvatarCircle(url: String?, label: String, size: Dp, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Focus outranks selection, so a focused, selected avatar shows the white ring. The padding
    // applied after the border leaves a 5 dp gap between the ring and the clipped image or "+".
    Box(
        Modifier.size(size).onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
            .border(3.dp, if (focused) Color.White else if (selected) Color(0xFF1A8FFF) else Color.Transparent, CircleShape)
            .padding(5.dp).clip(CircleShape).background(Color(0x33FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // The URL goes through backend before Coil loads it, cropped to fill the circle.
        if (url != null) AsyncImage(model = backend(url), contentDescription = label, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        else Text("+", fontSize = 44.sp, color = Color.White)
    }
}
