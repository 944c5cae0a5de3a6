/*
 * Checks a login against the server's player_api.php off the main thread, then saves it as a new
 * playlist with a PIN, makes it active and restarts the home screen. Form values come in and the
 * error and busy flags go out through shared Compose states; busyState is set back to false on
 * both the rejected and the accepted path.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun submitAddPlaylist(
    ctx: Context,
    activity: ComponentActivity,
    onDone: () -> Unit,
    serverState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    pinState: MutableState<String>,
    nameState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Any network, HTTP or JSON failure yields false, so every failure shows the same error
    // message.
    val ok = withContext(Dispatchers.IO) {
        try {
            val base = serverState.value.trim().trimEnd('/')
            val u = URLEncoder.encode(userState.value.trim(), "UTF-8")
            val p = URLEncoder.encode(passState.value.trim(), "UTF-8")
            val url = "$base/player_api.php?username=${u}&password=${p}"
            val resp = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
            // Closes the unread response before returning false.
            if (!resp.isSuccessful) return@withContext false.also { resp.close() }
            val body = resp.body?.string() ?: return@withContext false
            val root = JSONObject(body)
            val userInfo = root.optJSONObject("user_info") ?: return@withContext false
            val auth = userInfo.optString("auth", "0")
            // Accepts auth as the string "1" or "true", or as the number 1.
            auth == "1" || auth == "true" || userInfo.optInt("auth", 0) == 1
        } catch (e: Exception) { false }
    }
    if (!ok) {
        errorState.value = "Identifiants refusés ou serveur injoignable"
        busyState.value = false
        return
    }
    // A typed PIN is kept as is; otherwise a random four-digit PIN is drawn and redrawn up to 50
    // times while it matches a stored one.
    val pin = pinState.value.ifBlank {
        val taken = PlaylistStore.getAll(ctx).mapNotNull { it.pin }.toSet()
        var candidate = (1000..9999).random().toString()
        repeat(50) {
            if (taken.contains(candidate)) {
                candidate = (1000..9999).random().toString()
            }
        }
        candidate
    }
    val name = nameState.value.ifBlank { "Liste IPTV" }
    val saved = PlaylistStore.add(
        ctx, 
        name = name,
        server = serverState.value, 
        user = userState.value, 
        pass = passState.value, 
        pin = pin
    )
    // Made active before the restart so the relaunched home uses this playlist.
    PlaylistStore.setActive(ctx, saved.id)
    Toast.makeText(activity, "Liste ajoutée — PIN " + pin + " — activée. Relancement…", Toast.LENGTH_LONG).show()
    onDone()
    try {
        val intent = Intent(activity, NativeHomeActivity::class.java)
        // CLEAR_TASK drops the current back stack so only the fresh home screen remains.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    } catch (e: Exception) {}
    busyState.value = false
}
