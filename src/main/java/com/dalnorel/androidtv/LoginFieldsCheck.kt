package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

/**
 * Server and user are trimmed; the password is sent exactly as typed.
 */
internal fun verifyFields(
    server: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>
): Boolean = verifyXtreamLogin(
    server.value.trim(),
    user.value.trim(),
    pass.value
)
