/*
 * Picks the device's likely LAN IPv4 address by scanning interfaces that are up, not loopback and
 * not virtual, then scoring each address. Private ranges and Wi-Fi or Ethernet interface names
 * raise the score, and tunnel-like names lower it. Both public properties read the private
 * candidate list, which rescans the interfaces on every access.
 */
package com.dalnorel.androidtv

import android.util.Log
import java.net.InetAddress
import java.net.NetworkInterface

object NetworkInfo {
    /**
     * Null when no interface yields a usable IPv4 address.
     */
    val localIp: String?
        get() = localIps.firstOrNull()?.ip

    /**
     * Address and interface name pairs, best score first.
     */
    val localIpRanked: List<Pair<String, String>>
        get() = localIps.map { it.ip to it.ifaceName }

    private val localIps: List<Candidate>
        get() {
            val candidates = mutableListOf<Candidate>()
            try {
                // A null enumeration yields an empty list instead of an error.
                val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
                while (interfaces.hasMoreElements()) {
                    val iface = interfaces.nextElement()
                    if (iface == null || iface.isLoopback || !iface.isUp) continue
                    val ifaceName = iface.name ?: ""
                    if (iface.isVirtual) continue
                    val addrs = iface.inetAddresses ?: continue
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (addr is InetAddress && !addr.isLoopbackAddress && !addr.isLinkLocalAddress && !addr.isAnyLocalAddress) {
                            val host = addr.hostAddress ?: continue
                            // Keeps only IPv4 text, meaning dotted and without any colon.
                            if (!host.contains('.') || host.contains(':')) continue
                            if (host.startsWith("169.254.")) continue

                            var score = 0
                            if (host.startsWith("192.168.")) score += 100
                            if (host.startsWith("10.")) score += 80
                            // 172.16.0.0/12
                            if (host.startsWith("172.")) {
                                val parts = host.split(".")
                                // A missing or non-numeric second octet becomes -1, so it gets no
                                // bonus.
                                val second = parts.getOrNull(1)?.toIntOrNull() ?: -1
                                if (second in 16..31) score += 70
                            }

                            // Privilégie les interfaces Wi-Fi (wlan*)
                            if (ifaceName.startsWith("wlan")) score += 50
                            // et Ethernet (eth*), à égalité avec le Wi-Fi
                            if (ifaceName.startsWith("eth")) score += 50
                            // Puis ap* (hotspot), moins prioritaire que le Wi-Fi standard
                            if (ifaceName.startsWith("ap")) score += 10

                            // Pénalise interfaces VPN / tunnels
                            if (ifaceName.contains("tun") || ifaceName.contains("tap") || ifaceName.contains("ppp") || ifaceName.contains("docker") || ifaceName.contains("rmnet")) {
                                score -= 100
                            }

                            candidates.add(Candidate(host, ifaceName, score))
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure mid-scan keeps the candidates already collected.
                Log.w("NetworkInfo", "getLocalIp", e)
            }
            // The sort is stable, so equal scores keep interface enumeration order.
            return candidates.sortedByDescending { it.score }
        }

    private data class Candidate(val ip: String, val ifaceName: String, val score: Int)
}
