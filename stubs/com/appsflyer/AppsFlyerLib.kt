// Stand-in for the AppsFlyer SDK (no attribution server here): keeps the tracked events in memory.
package com.appsflyer

import android.content.Context

class AppsFlyerLib private constructor() {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    fun trackEvent(context: Context?, eventName: String, eventValues: Map<String, Any?>?) {
        synchronized(events) { events.add(eventName to eventValues.orEmpty().toMap()) }
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
