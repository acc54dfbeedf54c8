/*
 * Lets callers start, stop and socket-protect a VPN-backed Android service.
 */
package com.rallevik.vpn.service

import android.app.Service

interface ServiceControl {
    val service: Service

    fun startService(parameters: String)

    fun vpnProtect(socket: Int): Boolean

    fun stopService()
}
