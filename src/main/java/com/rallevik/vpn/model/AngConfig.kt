package com.rallevik.vpn.model

class AngConfig {
    /**
     * One vmess server as a vmess:// link describes it; testResult is the latest tcping text.
     */
    data class VmessBean(
        var remarks: String = "",
        var subid: String = "",
        var address: String = "",
        var port: Int = 443,
        var id: String = "",
        var alterId: Int = 0,
        var security: String = "auto",
        var network: String = "tcp",
        var headerType: String = "none",
        var requestHost: String = "",
        var path: String = "",
        var streamSecurity: String = "",
        var configType: EConfigType = EConfigType.VMESS,
        var testResult: String = ""
    )
}
