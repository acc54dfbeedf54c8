/*
 * Sends debug and error lines to Logcat under one shared tag.
 */
package com.rallevik.vpn

import android.util.Log

private const val TAG = "RallevikVpn"

fun logDebug(message: String) {
    Log.d(TAG, message)
}

fun logError(message: String) {
    Log.e(TAG, message)
}
