package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitEntry(
    entry: Triple<String, String, String>,
    onLogin: (String, String, String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Verification runs on the IO dispatcher, off the caller's thread.
    val ok = withContext(Dispatchers.IO) { verifyEntry(entry) }
    // Cleared on both outcomes; the error state is only set, never cleared here.
    loading.value = false
    if (ok) {
        onLogin(entry.first, entry.second, entry.third)
    } else {
        error.value = "PIN reconnu mais le serveur refuse les identifiants."
    }
}
