package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitFields(
    onLogin: (String, String, String) -> Unit,
    server: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val ok = withContext(Dispatchers.IO) { verifyFields(server, user, pass) }
    // Cleared before branching, so loading ends on success and on failure.
    loading.value = false
    if (ok) {
        // Fields are re-read here after the IO call, with the same trimming verifyFields applies.
        onLogin(server.value.trim(), user.value.trim(), pass.value)
    } else {
        error.value = "Identifiants invalides ou serveur injoignable."
    }
}
