/*
 * Stand-in for the VPN interface, a device: a Robolectric shadow of VpnService.Builder whose
 * establish() hands back the read end of a pipe, whose write end it closes, instead of a TUN device.
 */
package com.rallevik.vpn

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.net.VpnService\$Builder")
class ShadowVpnBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor? = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}
