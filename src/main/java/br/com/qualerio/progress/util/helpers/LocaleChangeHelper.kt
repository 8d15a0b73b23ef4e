/*
 * Picks the app language and applies it. A choice stored in the "appInfo" preferences wins;
 * otherwise the device locale maps to "pt" or "en". setLocale applies that choice, setNewLocale
 * stores a new choice first, and both return a Context whose configuration carries the locale,
 * which callers must use for resources to follow it. reset drops the stored choice so that the
 * device locale decides again.
 */
package br.com.qualerio.progress.util.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import timber.log.Timber

object LocaleChangeHelper {

    private const val LANGUAGE_KEY = "language_key"

    fun setLocale(c: Context): Context {
        return updateResources(c, getLanguage(c))
    }

    fun setNewLocale(c: Context, language: String): Context {
        persistLanguage(c, language)
        return updateResources(c, language)
    }

    fun getLanguage(context: Context): String {
        val prefs = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        if (prefs.contains(LANGUAGE_KEY)) {
            return prefs.getString(LANGUAGE_KEY, "en") ?: "en"
        } else {
            val locale = getLocale(context)
            // Any tag containing "pt", such as "pt-BR", yields "pt"; everything else, for example
            // "es-ES", becomes "en".
            return if (locale.contains("pt")) "pt"
            else "en"
        }
    }

    /**
     * commit writes synchronously, so the value is saved before setNewLocale goes on to
     * updateResources.
     */
    @SuppressLint("ApplySharedPref")
    private fun persistLanguage(context: Context, language: String) {
        context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE_KEY, language)
            .commit()
    }

    private fun updateResources(context: Context, language: String): Context {
        val locale = Locale(language)
        // Changes the process-wide default locale, not just the returned Context.
        Locale.setDefault(locale)
        try {
            FirebaseAnalytics.getInstance(context).setUserProperty("language", language)
            Timber.d("set language user property to $language success")
        } catch (exception: Exception) {
            Timber.d("set language user property to $language error: ${exception.message}")
        }
        val resources = context.resources
        val configuration = resources.configuration
        val newConfig = Configuration(configuration)
        newConfig.setLocale(locale)
        return context.createConfigurationContext(newConfig)
    }

    fun getLocale(context: Context): String {
        val config = context.resources.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales[0].toLanguageTag()
        } else {
            config.locale.toLanguageTag()
        }
    }

    @SuppressLint("ApplySharedPref")
    fun reset(context: Context) {
        context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            .edit()
            .remove(LANGUAGE_KEY)
            .commit()
    }

}
