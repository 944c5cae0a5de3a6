package com.dalnorel.androidtv

/**
 * Debounce para el ciclo de Refresh: permite un refresh como mucho
 * una vez cada 5 minutos.
 *
 * Persistido sólo en memoria — un reboot completo de la app SIEMPRE
 * permite el siguiente refresh.
 */
object RefreshDebouncer {
    private const val MIN_INTERVAL_MS = 5 * 60 * 1000L // 5 minutos

    @Volatile
    private var lastRefreshTs: Long = 0L

    /** true si NO se ha refrescado todavía en esta sesión, o ya pasaron 5 min. */
    fun shouldRefresh(): Boolean {
        // Starting from 0 the difference is huge, so the first call is true. The comparison is
        // strictly greater, so exactly 300000 ms after markRefreshed still returns false.
        return (System.currentTimeMillis() - lastRefreshTs) > MIN_INTERVAL_MS
    }

    /** Resetea el debounce. */
    fun reset() {
        lastRefreshTs = 0L
    }

    /** Marca el timestamp actual como "ahora". */
    fun markRefreshed() {
        lastRefreshTs = System.currentTimeMillis()
    }
}
