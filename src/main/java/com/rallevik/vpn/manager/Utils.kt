package com.rallevik.vpn.manager

import java.net.InetSocketAddress
import java.net.Socket

object Utils {
    private const val TCPING_TIMEOUT_MS = 3000

    /**
     * Times a TCP connect to the server: "N ms", or "timeout" when it can't be reached.
     */
    fun tcping(address: String, port: Int): String {
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(address, port), TCPING_TIMEOUT_MS) }
            "${(System.nanoTime() - start) / 1_000_000} ms"
        } catch (e: Exception) {
            "timeout"
        }
    }
}
