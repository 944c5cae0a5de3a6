/*
 * Runs a PIN-based playlist import for a form whose state lives in the three MutableState holders
 * the caller passes in. The lookup runs on the IO dispatcher, turns each failure into a French
 * message held in err, and otherwise yields the four strings name, server, user and pass. Back on
 * the calling context, the function either stores the playlist, shows a toast and calls onDone, or
 * writes an error to errorState. busyState is set back to false before the function returns
 * normally.
 */
package com.dalnorel.androidtv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

// Looks up a shared playlist by PIN and stores it locally when the server data is complete.
internal suspend fun importByPinForm(
    ctx: Context,
    activity: ComponentActivity,
    onDone: () -> Unit,
    pinState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    android.util.Log.i("ImportPin", "Starting import for pin=${pinState.value}")
    val pin = pinState.value
    var err: String? = null
    // Any exception from building the request, making the call or reading the body lands in the
    // outer catch and becomes a network error naming the exception's class.
    val fields = try {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val url = backend("https://share-service.example/api/playlist-share/lookup?pin=") +
                java.net.URLEncoder.encode(pin, "UTF-8")
            android.util.Log.i("ImportPin", "GET $url")
            val http = okhttp3.OkHttpClient.Builder()
                .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            http.newCall(
                okhttp3.Request.Builder().url(url).header("Accept", "application/json").build()
            ).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                val code = resp.code
                android.util.Log.i("ImportPin", "HTTP $code body=${raw.length} chars")
                // 404 and 429 are matched before the range test, so they get their own messages;
                // any other code outside 200..299, such as 500, gives "Serveur a répondu HTTP
                // 500".
                when (code) {
                    404 -> {
                        err = "PIN $pin inconnu ou expiré (le partage n'existe pas / >30 jours)"
                        return@withContext null
                    }
                    429 -> {
                        err = "Trop de tentatives — attends 1 minute"
                        return@withContext null
                    }
                    !in 200..299 -> {
                        err = "Serveur a répondu HTTP $code"
                        return@withContext null
                    }
                }
                if (raw.isBlank()) {
                    err = "Réponse vide du serveur"
                    return@withContext null
                }
                val j = try {
                    org.json.JSONObject(raw)
                } catch (e: Exception) {
                    err = "JSON invalide: ${e.message?.take(80)}"
                    return@withContext null
                }
                // Missing keys fall back to the defaults, so an absent server, user or pass
                // arrives as an empty string and is rejected by the completeness check below.
                val rn = j.optString("name", "Liste partagée")
                val rs = j.optString("server", "")
                val ru = j.optString("user", "")
                val rp = j.optString("pass", "")
                android.util.Log.i("ImportPin",
                    "Parsed: name=$rn server=$rs user=$ru pass=${if (rp.isBlank()) "vide" else "ok"}")
                // The order of this list must match the destructuring of fields below.
                listOf(rn, rs, ru, rp)
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("ImportPin", "Network failed", e)
        err = "Erreur réseau: ${e.javaClass.simpleName} — ${e.message?.take(80)}"
        null
    }
    // Every path above that yields null sets err first, so the form shows the specific cause.
    val (name, server, user, pass) = fields ?: run {
        errorState.value = err.orEmpty()
        busyState.value = false
        return
    }
    if (server.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
        try {
            com.dalnorel.androidtv.PlaylistStore.add(
                ctx, name = name, server = server, user = user, pass = pass,
                pin = pin,
            )
            android.util.Log.i("ImportPin", "PlaylistStore.add OK")
            android.widget.Toast.makeText(
                activity,
                "✅ Liste « $name » importée — PIN local = $pin",
                android.widget.Toast.LENGTH_LONG,
            ).show()
            onDone()
        } catch (e: Exception) {
            android.util.Log.e("ImportPin", "PlaylistStore.add failed", e)
            errorState.value = "Sauvegarde locale échouée: ${e.message?.take(80)}"
        }
    } else {
        errorState.value =
            "Données serveur incomplètes (server='$server' user='$user' pass=${if (pass.isBlank()) "vide" else "ok"})"
    }
    busyState.value = false
}
