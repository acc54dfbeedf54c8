package com.rallevik.vpn.model

/**
 * fromInt returns null for any number not listed here, so callers must handle that.
 */
enum class EConfigType (val value: Int) {
    VMESS(1),
    CUSTOM(2),
    SHADOWSOCKS(3),
    SOCKS(4);

    companion object {
        fun fromInt(value: Int) = EConfigType.values().firstOrNull { it.value == value }
    }
}
