// Stand-in for the OneSignal SDK (no push server here): keeps the push subscription and the tags in memory.
package com.onesignal

object OneSignal {
    var subscribed = false
        private set
    val tags = mutableMapOf<String, String>()

    fun setSubscription(enable: Boolean) {
        subscribed = enable
    }

    fun sendTag(key: String, value: String) {
        tags[key] = value
    }

    fun deleteTag(key: String) {
        tags.remove(key)
    }
}
