// Stand-in for Firebase Remote Config (no Firebase project here): fetches complete at once and every key answers its default.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    fun fetch(): Task<Void> = Tasks.forResult(null)

    fun fetch(minimumFetchIntervalInSeconds: Long) = fetch()

    /** No defaults are set by the app, so each key answers Remote Config's own default. */
    fun getBoolean(key: String) = false

    fun getString(key: String) = ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
