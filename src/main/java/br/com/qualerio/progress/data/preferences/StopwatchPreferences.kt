/*
 * Keeps a single stopwatch training context in SharedPreferences as Gson JSON under one fixed key.
 * Saving overwrites it, reading turns it back into an object, and clearing removes the key.
 */
package br.com.qualerio.progress.data.preferences

import android.content.SharedPreferences

import br.com.qualerio.progress.data.model.StopwatchTrainingContext

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import javax.inject.Inject

/**
 * Local storage with the progress of the stopwatch
 */
class StopwatchPreferences @Inject constructor(private val sharedPreferences: SharedPreferences) {

    /**
     * One key holds the whole serialized context, so each save replaces the previous one.
     */
    private val audioTrainingKey = "audioTrainingKey"

    fun getAudioTrainingContext(): StopwatchTrainingContext? {
        val json = sharedPreferences.getString(audioTrainingKey, "")
        // Stored JSON that is malformed or no longer matches StopwatchTrainingContext throws
        // JsonSyntaxException. It is mapped to null, so callers handle corrupt data the same way
        // as absent data.
        return try {
            Gson().fromJson(json, StopwatchTrainingContext::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    fun saveAudioTrainingContext(stopwatchTrainingContext: StopwatchTrainingContext) {
        val json = Gson().toJson(stopwatchTrainingContext)
        // apply() writes to disk asynchronously, but a later read in the same process already sees
        // the new value.
        sharedPreferences.edit().putString(audioTrainingKey, json).apply()
    }

    fun clear() {
        sharedPreferences.edit().remove(audioTrainingKey).apply()
    }
}
