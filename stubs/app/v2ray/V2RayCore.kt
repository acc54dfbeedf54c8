/*
 * Stand-in for the V2Ray core, a native engine that can't be had here. It reads the JSON config
 * it is started with, refuses one without a vmess outbound, reports running, and counts the bytes
 * it relays: it relays none, so its counters stay at zero.
 */
package v2ray.core

import org.json.JSONObject

class V2RayCore {
    var isRunning = false
        private set
    private val relayed = mutableMapOf("uplink" to 0L, "downlink" to 0L)

    /** Returns false, and stays stopped, when the config is not JSON or has no vmess outbound. */
    fun start(config: String): Boolean {
        isRunning = try {
            val outbounds = JSONObject(config).getJSONArray("outbounds")
            (0 until outbounds.length()).any { outbounds.getJSONObject(it).optString("protocol") == "vmess" }
        } catch (e: Exception) {
            false
        }
        return isRunning
    }

    /** Bytes relayed in [direction] ("uplink" or "downlink") since the last query. */
    fun queryStats(direction: String): Long = relayed.put(direction, 0L) ?: 0L

    fun stop() {
        isRunning = false
    }
}
