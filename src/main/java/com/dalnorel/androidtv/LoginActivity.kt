/*
 * Shows a TV login screen for an IPTV server that answers the Xtream `player_api.php` call, and
 * checks credentials before handing them on. There are two ways in: a four-digit quick PIN, looked
 * up first in PlaylistStore and then in FALLBACK_PINS, or the manual server/user/password form.
 * Both go through the local `submit`, which runs verifyXtreamLogin on the IO dispatcher and calls
 * `onLogin` only when the server accepts the credentials. LoginActivity hosts the screen, saves
 * the accepted credentials in private SharedPreferences and replaces itself with
 * NativeHomeActivity. LoginField and LoginButton draw a 3dp blue border while focused, for DPAD
 * navigation.
 */
package com.dalnorel.androidtv

import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

// Codes PIN de secours : code 4 chiffres → (serveur, utilisateur, mot de passe).
// Utilisés seulement si aucune playlist enregistrée ne porte ce PIN. Aucun compte n'est intégré
// à l'app : les PIN viennent des listes enregistrées (Réglages → Listes IPTV).
val FALLBACK_PINS = emptyMap<String, Triple<String, String, String>>()

// ===== Login screen Compose =====
@Composable
fun LoginScreen(onLogin: (String, String, String) -> Unit) {
    // The PIN path and the form share server, user and pass, so a matched PIN also fills the form
    // with the credentials it submitted.
    var server by remember { mutableStateOf("") }
    var user   by remember { mutableStateOf("") }
    var pass   by remember { mutableStateOf("") }
    // Set true before the coroutine starts and false once it ends; while true the button is
    // disabled and reads "Connexion…".
    var loading by remember { mutableStateOf(false) }
    // Null hides the red message; it is set by a rejected login, a thrown exception or an unknown
    // PIN.
    var error  by remember { mutableStateOf<String?>(null) }
    // Holds at most four digits, because onValueChange filters and truncates every edit.
    var quickPin by remember { mutableStateOf("") }
    // Coroutines launched here are cancelled when LoginScreen leaves the composition.
    val scope  = rememberCoroutineScope()
    val ctx    = LocalContext.current
    // Vérifie puis connecte ; partagé par le PIN rapide et le formulaire manuel.
    fun submit(s: String, u: String, p: String) {
        // Clears the previous failure before a new attempt, so an old message does not stay
        // visible while loading.
        error = null; loading = true
        scope.launch {
            try {
                // verifyXtreamLogin makes a blocking OkHttp call, so it runs on IO; execution then
                // resumes in the composition scope, where the state writes below happen. It
                // already turns its own errors into false, so an unreachable server usually ends
                // in the "Identifiants incorrects" branch.
                val ok = withContext(Dispatchers.IO) { verifyXtreamLogin(s, u, p) }
                if (ok) onLogin(s, u, p) else error = "Identifiants incorrects ou serveur inaccessible."
            } catch (e: Exception) {
                error = "Erreur réseau : ${e.message}"
            }
            // Runs after success, failure or a caught exception alike, so the button becomes
            // usable again in each case.
            loading = false
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color(0xFF050505)),
        contentAlignment = Alignment.Center
    ) {
        // Takes 55% of the width and scrolls vertically, so the lower fields and the button stay
        // reachable on short screens.
        Column(
            Modifier
                .fillMaxWidth(0.55f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Logo via Coil
            coil.compose.AsyncImage(
                model = backend("https://app-host.example/logo.png?v=4"),
                contentDescription = "DALNOREL Player",
                modifier = Modifier.width(380.dp).aspectRatio(3f / 2f),
                contentScale = androidx.compose.ui.layout.ContentScale.Fit
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("v5.1.67", fontSize = 11.sp, color = Color(0xFF666666))
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier.background(Color(0xFF00C853), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text("STANDALONE — ZÉRO WEBVIEW", fontSize = 10.sp, color = Color.White, fontWeight = FontWeight.Black)
                }
            }

            Spacer(Modifier.height(10.dp))
            Text("Connexion à ton serveur IPTV", fontSize = 13.sp, color = Color(0xFFAAAAAA))

            Spacer(Modifier.height(20.dp))

            // ===== Quick PIN 4 chiffres =====
            // Listes enregistrées avec un PIN, lues une fois via PlaylistStore.
            val quickPinCards = remember { PlaylistStore.getAll(ctx).filter { !it.pin.isNullOrBlank() } }
            Box(
                Modifier.fillMaxWidth()
                    .background(Color(0xFF0E1A2B), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0x331A8FFF), RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                Column {
                    Text(
                        "🔢  CONNEXION RAPIDE",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        color = Color(0xFF1A8FFF),
                        letterSpacing = 1.5.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // quickPinCards is computed once under remember, so this count reflects the
                    // lists at first composition. The lookup inside onValueChange queries
                    // PlaylistStore again on each complete PIN.
                    if (quickPinCards.isNotEmpty()) {
                        Text(
                            "${quickPinCards.size} liste(s) sauvegardée(s) avec PIN — tape ton code pour te connecter",
                            fontSize = 10.sp,
                            color = Color(0xFF7FAFFF),
                            maxLines = 2
                        )
                        Spacer(Modifier.height(8.dp))
                    } else {
                        Text(
                            "Aucune liste avec PIN — utilise le formulaire ci-dessous puis crée un PIN dans Réglages",
                            fontSize = 10.sp,
                            color = Color(0xFF888888),
                            maxLines = 2
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // Saisie d'un PIN 4 chiffres
                    Text("Code 4 chiffres", fontSize = 11.sp, color = Color(0xFFAAAAAA))
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.weight(1f)
                                .background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        ) {
                            // Non-digits are dropped and input is cut to four characters. For
                            // example, typing or pasting "12a345" gives "1234", which triggers the
                            // lookup at once without pressing Done.
                            androidx.compose.foundation.text.BasicTextField(
                                value = quickPin,
                                onValueChange = { v ->
                                    val digits = v.filter { it.isDigit() }.take(4)
                                    quickPin = digits
                                    if (digits.length == 4) {
                                        // PIN dynamique via PlaylistStore (priorité),
                                        // sinon table de secours (vide : aucun compte intégré).
                                        val pl = PlaylistStore.findByPin(ctx, digits)
                                        // A saved playlist with this PIN takes priority over
                                        // FALLBACK_PINS. Because that map is empty here, an
                                        // unknown PIN yields null.
                                        val triple = when {
                                            pl != null -> Triple(pl.server, pl.user, pl.pass)
                                            else -> FALLBACK_PINS[digits]
                                        }
                                        // On a match, the form fields are filled and submit gets
                                        // the stored values untrimmed, unlike the button path.
                                        // quickPin keeps its four digits, so further digits are
                                        // ignored until one is deleted.
                                        if (triple != null) {
                                            server = triple.first
                                            user = triple.second
                                            pass = triple.third
                                            submit(triple.first, triple.second, triple.third)
                                        } else {
                                            // Clearing the field lets the next four digits start a
                                            // fresh lookup instead of being cut off by take(4).
                                            error = "PIN inconnu — définis-en un dans Réglages → Listes IPTV"
                                            quickPin = ""
                                        }
                                    }
                                },
                                singleLine = true,
                                textStyle = TextStyle(
                                    color = Color.White, fontSize = 22.sp,
                                    fontWeight = FontWeight.Black, letterSpacing = 8.sp
                                ),
                                cursorBrush = androidx.compose.ui.graphics.SolidColor(Color(0xFF1A8FFF)),
                                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                                    keyboardType = KeyboardType.NumberPassword,
                                    imeAction = ImeAction.Done
                                ),
                                decorationBox = { inner ->
                                    if (quickPin.isEmpty()) {
                                        // The dot placeholder is drawn only while the field is
                                        // empty, and before inner(), so the cursor appears on top
                                        // of it.
                                        Text("• • • •", fontSize = 22.sp, color = Color(0xFF666666), letterSpacing = 8.sp)
                                    }
                                    inner()
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            Text("Ou saisis tes identifiants manuellement", fontSize = 11.sp, color = Color(0xFF666666))
            Spacer(Modifier.height(10.dp))

            // Every field on this screen passes autoFocus = false, so LoginField's focus request
            // never runs here.
            LoginField("URL serveur (http://exemple.com:8080)", server, { server = it }, autoFocus = false)
            Spacer(Modifier.height(12.dp))
            LoginField("Nom d'utilisateur", user, { user = it })
            Spacer(Modifier.height(12.dp))
            LoginField("Mot de passe", pass, { pass = it }, isPassword = true)

            Spacer(Modifier.height(20.dp))

            // The message sits just above the button and disappears when a new submit sets error
            // back to null.
            error?.let {
                Text(it, color = Color(0xFFFF5555), fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }

            LoginButton(
                label = if (loading) "Connexion…" else "Se connecter",
                enabled = !loading && server.isNotBlank() && user.isNotBlank() && pass.isNotBlank(),
                onClick = {
                    if (!loading) submit(server.trim(), user.trim(), pass.trim())
                }
            )

            Spacer(Modifier.height(20.dp))
            Text("Tes identifiants sont stockés localement sur cette TV uniquement.", fontSize = 10.sp, color = Color(0xFF666666))
        }
    }
}

/**
 * Draws a labelled single-line field whose background box gains a 3dp border while it has focus.
 * The caller owns the text: each edit goes to onChange and comes back as value. With isPassword,
 * the text is masked and the password keyboard is used.
 */
@Composable
fun LoginField(
    label: String, value: String, onChange: (String) -> Unit,
    isPassword: Boolean = false,
    autoFocus: Boolean = false
) {
    // Updated by onFocusChanged on the surrounding box, which sees the focus of the text field
    // inside it.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    if (autoFocus) {
        // Keyed on Unit, so focus is requested once per entry into composition. Any exception from
        // requestFocus, such as the requester not yet being attached, is swallowed.
        LaunchedEffect(Unit) {
            try { focusRequester.requestFocus() } catch (e: Exception) {}
        }
    }
    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        Text(label, fontSize = 11.sp, color = Color(0xFFAAAAAA), modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
        // Bordure 3dp quand le champ a le focus (navigation DPAD sur TV).
        Box(
            Modifier.fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))
                .border(if (focused) 3.dp else 0.dp, Color(0xFF1A8FFF), RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // PasswordVisualTransformation only changes what is drawn; value and onChange still
            // carry the plain text.
            androidx.compose.foundation.text.BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(Color(0xFF1A8FFF)),
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
                    imeAction = ImeAction.Next
                )
            )
        }
    }
}

// Button login avec focus TV visible
@Composable
fun LoginButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Disabled takes priority over focused, so a focused disabled button keeps grey colours,
    // though the border below still follows focused alone.
    val bgColor = when {
        !enabled -> Color(0x33FFFFFF)
        focused -> Color(0xFF1A8FFF)
        else -> Color.White
    }
    val textColor = when {
        !enabled -> Color(0xFF888888)
        focused -> Color.White
        else -> Color(0xFF000000)
    }
    // onFocusChanged comes before clickable so it observes the focus state of the node clickable
    // adds. The border is drawn over the rounded background, and the padding is inside both.
    Box(
        Modifier.fillMaxWidth(0.6f)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .background(bgColor, RoundedCornerShape(10.dp))
            .border(if (focused) 3.dp else 0.dp, Color(0xFF1A8FFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 24.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = textColor, fontWeight = FontWeight.Black, fontSize = 15.sp)
    }
}

// ===== Vérification Xtream API =====
fun verifyXtreamLogin(server: String, user: String, pass: String): Boolean {
    // Returns true only for a successful HTTP status whose body is JSON with a user_info object
    // whose auth reads as 1 or true. Any exception, whether from URL parsing, the network or the
    // JSON, becomes false.
    return try {
        val base = server.trimEnd('/')
        // toHttpUrl throws for input without an http or https scheme, such as "h:8080", which the
        // catch turns into false. addQueryParameter percent-encodes special characters in user and
        // pass.
        val url = "$base/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .build()
        val req = Request.Builder().url(url).build()
        // A new client is built for each call, and execute blocks the calling thread until the
        // response arrives.
        val resp: Response = OkHttpClient().newCall(req).execute()
        // On a non-success status, the response is closed before returning. On the success path,
        // body.string() reads and closes it.
        if (!resp.isSuccessful) return false.also { resp.close() }
        val body = resp.body?.string() ?: return false
        val json = JSONObject(body)
        val ui = json.optJSONObject("user_info") ?: return false
        // optString renders numbers and booleans as text, so {"auth":1} gives "1" and
        // {"auth":true} gives "true", both accepted. A missing key falls back to "0", which is
        // rejected.
        val auth = ui.optString("auth", "0")
        auth == "1" || auth == "true" || ui.optInt("auth", 0) == 1
    } catch (e: Exception) {
        false
    }
}

/**
 * Hosts LoginScreen under the TV MaterialTheme. Its onLogin callback writes the accepted server,
 * user and password to the "dalnorel-native" preferences with apply(), then opens
 * NativeHomeActivity and finishes this activity.
 */
class LoginActivity : androidx.activity.ComponentActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            androidx.tv.material3.MaterialTheme {
                // LoginScreen calls onLogin only once verifyXtreamLogin has accepted the credentials.
                LoginScreen(onLogin = { server, user, pass ->
                    getSharedPreferences("dalnorel-native", MODE_PRIVATE).edit()
                        .putString("xtream_server", server)
                        .putString("xtream_user", user)
                        .putString("xtream_pass", pass)
                        .apply()
                    startActivity(android.content.Intent(this, NativeHomeActivity::class.java).apply {
                        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so
                        // pressing Back on the home screen does not return to this login screen.
                        flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finish()
                })
            }
        }
    }
}
