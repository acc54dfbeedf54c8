/*
 * Turns one vmess server and the user's ServerConfig into a V2Ray JSON config with one SOCKS
 * inbound, a proxy outbound followed by direct and blackhole outbounds, routing rules and a single
 * DNS server. getV2rayConfigTypeVmess checks the server first, then assembles the parts from the
 * private builders, and returns the indented JSON text for the core.
 */
package com.rallevik.vpn.manager

import android.content.Context
import com.rallevik.vpn.model.AngConfig
import com.rallevik.vpn.model.EConfigType
import com.rallevik.vpn.model.ServerConfig
import org.json.JSONArray
import org.json.JSONObject

object V2rayConfigUtil {
    /** The local SOCKS port that the VPN's traffic enters the core through. */
    const val SOCKS_PORT = 10808

    /**
     * status tells whether content holds a config; when the server is refused, content is empty.
     */
    data class Result(val status: Boolean, val content: String)

    /**
     * Builds the V2Ray JSON config for one vmess server. status is false when the server is not a
     * vmess server or has no id.
     */
    fun getV2rayConfigTypeVmess(context: Context, vmess: AngConfig.VmessBean, config: ServerConfig): Result {
        /**
         * A non-vmess type or a blank id, spaces only included, is refused before any JSON is
         * built.
         */
        if (vmess.configType != EConfigType.VMESS || vmess.id.isBlank()) {
            return Result(false, "")
        }
        val root = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound(config)))
            .put("outbounds", JSONArray()
                .put(outbound(vmess, config))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject()))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", JSONObject())))
            .put("routing", routing(config))
            .put("dns", JSONObject().put("servers", JSONArray().put(config.remoteDNS)))
        /**
         * toString(2) only indents nested levels by two spaces, so the parsed content is the same
         * as in the compact form.
         */
        return Result(true, root.toString(2))
    }

    private fun inbound(config: ServerConfig) = JSONObject()
        .put("tag", "socks")
        .put("listen", if (config.enableProxyShare) "0.0.0.0" else "127.0.0.1")
        .put("port", SOCKS_PORT)
        .put("protocol", "socks")
        .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        .put("sniffing", JSONObject()
            .put("enabled", config.enableSniffing)
            .put("destOverride", JSONArray().put("http").put("tls")))

    private fun outbound(vmess: AngConfig.VmessBean, config: ServerConfig): JSONObject {
        val user = JSONObject()
            .put("id", vmess.id)
            .put("alterId", vmess.alterId)
            .put("security", vmess.security)
        val server = JSONObject()
            .put("address", vmess.address)
            .put("port", vmess.port)
            .put("users", JSONArray().put(user))
        val stream = JSONObject().put("network", vmess.network)
        // Only ws and tcp get transport settings; any other network is written with just its name
        // and left to the core's defaults.
        when (vmess.network) {
            "ws" -> stream.put("wsSettings", JSONObject()
                .put("path", vmess.path)
                .put("headers", JSONObject().put("Host", vmess.requestHost)))
            "tcp" -> stream.put("tcpSettings", JSONObject()
                .put("header", JSONObject().put("type", vmess.headerType)))
        }
        // Only the exact value tls enables TLS; any other streamSecurity, empty included, leaves
        // the stream without TLS settings.
        if (vmess.streamSecurity == "tls") {
            stream.put("security", "tls").put("tlsSettings", JSONObject()
                .put("allowInsecure", false)
                .put("serverName", vmess.requestHost.ifBlank { vmess.address }))
        }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
            .put("mux", JSONObject().put("enabled", config.enableMux))
    }

    private fun routing(config: ServerConfig): JSONObject {
        val rules = JSONArray()
        // Mode "0" is global: everything goes through the proxy.
        if (config.routingMode == "0") {
            // The rule matches every port, so in global mode all traffic goes to the proxy
            // outbound; in any other mode the rule list stays empty and only domainStrategy is
            // set.
            rules.put(JSONObject().put("type", "field").put("port", "0-65535").put("outboundTag", "proxy"))
        }
        return JSONObject().put("domainStrategy", config.routingStrategy).put("rules", rules)
    }
}
