/*
 * Pairs a phone with the TV through RemoteServer. The screen starts the server, opens a session
 * off the main thread and shows its code as text and as a QR image. It then polls the server every
 * 500 ms for the phone's connection state and command count. The opening flag drives session
 * opening: setting it to true re-runs the open effect, which clears it when done. The button here
 * closes a session.
 */
package com.dalnorel.androidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Télécommande : ouvre une session du relais, montre son code (et son QR) au téléphone, puis l'état du téléphone. */
class RemoteControlActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        setContent { MaterialTheme { RemoteControlScreen() } }
    }
}

@Composable
fun RemoteControlScreen() {
    val ctx = LocalContext.current
    // remember keeps the same server across recompositions, so start runs once per composition of
    // this screen.
    val server = remember { RemoteServer.start(ctx) }
    var code by remember { mutableStateOf<String?>(null) }
    var opening by remember { mutableStateOf(true) }
    var note by remember { mutableStateOf("") }
    var connected by remember { mutableStateOf(false) }
    var cmds by remember { mutableStateOf(0L) }
    // The session stays open when the screen is left, so the phone keeps driving the other screens.
    LaunchedEffect(opening) {
        // The effect also runs when opening turns false; this guard makes that run do nothing.
        if (!opening) return@LaunchedEffect
        code = withContext(Dispatchers.IO) { server.openSession() }
        // A null code means the session could not be opened; the message stays until the next
        // attempt finishes.
        note = if (code == null) "Impossible d'ouvrir la session : relais injoignable." else ""
        opening = false
    }
    LaunchedEffect(Unit) {
        // Polls every 500 ms; the loop is cancelled when the screen leaves composition.
        while (true) { connected = server.isPhoneConnected; cmds = server.totalCmdsReceived; delay(500) }
    }
    Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
        PageHeader("Télécommande", "Pilote la TV depuis ton téléphone : touches, texte et volume.", "📱")
        Row(Modifier.padding(horizontal = 36.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            code?.let { c ->
                val bitmap = remember(c) { generateQrBitmap("https://remote-hub.example/remote-control-mobile?code=$c", 320) }
                Box(Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
                    Image(bitmap.asImageBitmap(), "QR", Modifier.size(160.dp))
                }
            }
            Column(Modifier.padding(start = 24.dp).width(520.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Code de session", color = Color(0xFF888888), fontSize = 12.sp)
                // Shows the code, "Ouverture…" while opening, or a dash after a failure or a
                // close.
                Text(code ?: if (opening) "Ouverture…" else "—", color = Color(0xFF1A8FFF), fontSize = 34.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                // Connected is shown only while a code exists, so a flag left over after closing
                // reads as waiting.
                Text(if (code != null && connected) "📱 Téléphone connecté" else "En attente du téléphone…", color = Color.White, fontSize = 15.sp)
                Text("Commandes reçues : $cmds", color = Color(0xFFAAAAAA), fontSize = 13.sp)
                NetworkInfo.localIp?.let { Text("Adresse de la TV : $it", color = Color(0xFF888888), fontSize = 12.sp) }
                if (note.isNotEmpty()) Text(note, color = Color(0xFFFF6B6B), fontSize = 12.sp)
                LoginButton(if (code != null) "Fermer la session" else "Ouvrir une session", enabled = !opening) {
                    // With a code, this closes the session and clears it. Otherwise, setting
                    // opening re-triggers the open effect and disables the button until it
                    // finishes.
                    if (code != null) { server.closeSession(); code = null } else opening = true
                }
            }
        }
    }
}
