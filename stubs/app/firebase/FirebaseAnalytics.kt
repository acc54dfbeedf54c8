/*
 * Stand-in for Firebase Analytics, which the registry does not serve: each event goes to the log.
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.associateWith { params.get(it) }}")
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
    }

    object Event {
        const val SELECT_ITEM = "select_item"
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
