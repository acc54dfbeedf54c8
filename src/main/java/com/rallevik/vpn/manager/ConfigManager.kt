package com.rallevik.vpn.manager

import android.util.Base64
import com.rallevik.vpn.model.AngConfig
import com.rallevik.vpn.model.EConfigType
import org.json.JSONObject

object ConfigManager {
    private const val VMESS_SCHEME = "vmess://"

    /**
     * Reads a vmess:// link, the base64 of a JSON object, into a VmessBean. Any other link, or one
     * that does not decode or parse, gives null.
     */
    fun loadServerConfig(link: String): AngConfig.VmessBean? {
        if (!link.startsWith(VMESS_SCHEME)) {
            return null
        }
        return try {
            val json = JSONObject(String(Base64.decode(link.substring(VMESS_SCHEME.length), Base64.DEFAULT)))
            AngConfig.VmessBean(
                remarks = json.optString("ps"),
                address = json.getString("add"),
                port = json.getInt("port"),
                id = json.getString("id"),
                alterId = json.optInt("aid", 0),
                network = json.optString("net", "tcp"),
                headerType = json.optString("type", "none"),
                requestHost = json.optString("host"),
                path = json.optString("path"),
                streamSecurity = json.optString("tls"),
                configType = EConfigType.VMESS
            )
        } catch (e: Exception) {
            null
        }
    }
}
