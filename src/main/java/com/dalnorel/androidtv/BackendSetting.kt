package com.dalnorel.androidtv

/**
 * The one setting for the app's fixed server addresses: when the system property
 * `dalnorel.backend` holds a host:port, an address passed through here goes there instead
 * (https becomes http, wss becomes ws); unset, the address stays as written.
 */
fun backend(address: String): String {
    val hostPort = System.getProperty("dalnorel.backend") ?: return address
    return Regex("^(http|ws)s?://[^/?#]+").replace(address) { "${it.groupValues[1]}://$hostPort" }
}
