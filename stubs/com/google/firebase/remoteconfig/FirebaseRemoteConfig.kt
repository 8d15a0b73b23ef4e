// Stand-in for Firebase Remote Config (no Firebase project here): fetches complete at once and every key answers its default.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    fun fetch(): Task<Void> = Tasks.forResult(null)

    fun fetch(minimumFetchIntervalInSeconds: Long) = fetch()

    /** No defaults are set by the app, so each key answers Remote Config's own default, unless a test published a value. */
    fun getBoolean(key: String) = values[key] as? Boolean ?: false

    fun getString(key: String) = values[key]?.toString() ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        /** The values a Firebase console would publish: none here; only code under src/test may set some. */
        @JvmStatic
        val values = mutableMapOf<String, Any>()

        @JvmStatic
        fun getInstance() = instance
    }
}
