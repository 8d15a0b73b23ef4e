// Stand-in for Google Analytics v4 (no analytics server here): keeps each tracker's hits in memory.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {
    /** Every hit sent, with the sending tracker's fields merged in. */
    val hits = mutableListOf<Map<String, String>>()

    fun newTracker(configResId: Int) = Tracker(this)

    /** There is no server to dispatch to, so the hits stay where they are. */
    fun dispatchLocalHits() {}

    companion object {
        private val instance = GoogleAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

class Tracker internal constructor(private val analytics: GoogleAnalytics) {
    private val fields = mutableMapOf<String, String>()

    fun setAppName(name: String) {
        fields["&an"] = name
    }

    fun setScreenName(name: String) {
        fields["&cd"] = name
    }

    fun enableAdvertisingIdCollection(enabled: Boolean) {
        fields["&ate"] = if (enabled) "1" else "0"
    }

    fun send(params: Map<String, String>) {
        synchronized(analytics.hits) { analytics.hits.add(fields + params) }
    }
}

class HitBuilders {
    open class HitBuilder internal constructor(type: String) {
        protected val params = mutableMapOf("&t" to type)

        fun build(): Map<String, String> = params.toMap()
    }

    class ScreenViewBuilder : HitBuilder("screenview")

    class EventBuilder : HitBuilder("event") {
        fun setCategory(category: String) = apply { params["&ec"] = category }
        fun setAction(action: String) = apply { params["&ea"] = action }
        fun setLabel(label: String) = apply { params["&el"] = label }
        fun setValue(value: Long) = apply { params["&ev"] = value.toString() }
    }
}
