/*
 * Stand-in for Firebase Crashlytics, which the registry does not serve: the app only fetches it.
 */
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance() = instance
    }
}
