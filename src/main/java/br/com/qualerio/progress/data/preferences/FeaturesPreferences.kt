/*
 * Holds one feature flag as a nullable Boolean, backed by a memory field and by planFeatureKey in
 * "appInfo". The getter prefers memory and falls back to storage, returning null when the flag has
 * never been stored.
 */
package br.com.qualerio.progress.data.preferences

import android.annotation.SuppressLint
import android.content.Context

import br.com.qualerio.progress.WorkoutApplication

object FeaturesPreferences {

    /**
     * Resolved once, when the object is first accessed.
     */
    private val sharedPreferences = WorkoutApplication.component.context()
        .getSharedPreferences("appInfo", Context.MODE_PRIVATE)
    private var _planFeature: Boolean? = null

    private const val planFeatureKey = "planFeatureKey"

    var planFeature: Boolean?
        get() = _planFeature ?: getPlanFeatureFromCache()
        set(value) {
            _planFeature = value
            // Assigning null only clears memory; the stored value stays until clear() removes it.
            value?.also { savePlanFeatureToCache(it) }
        }


    private fun getPlanFeatureFromCache() = if (sharedPreferences.contains(planFeatureKey)) {
        sharedPreferences.getBoolean(planFeatureKey, true)
    } else {
        null
    }

    private fun savePlanFeatureToCache(enabled: Boolean) {
        sharedPreferences.edit()?.putBoolean(planFeatureKey, enabled)?.apply()
    }

    @SuppressLint("ApplySharedPref")
    fun clear() {

        // After this the getter returns null, since both memory and storage are empty.
        planFeature = null
        sharedPreferences.edit()?.remove(planFeatureKey)?.commit()
    }

}
