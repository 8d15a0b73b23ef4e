/*
 * Pushes user attributes to OneSignal as string tags, pairing each tag key with the camelCase
 * field read from a JSON payload. searchAndSendTags and removeAllTags both walk the same key list.
 * The device tag is always built from the Build manufacturer and model rather than taken from the
 * payload.
 */
package br.com.qualerio.progress.util.helpers

import android.os.Build

import com.onesignal.OneSignal

import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

object OneSignalTagsHelper {

    const val USER_ID_TAG = "user_id"
    const val EMAIL_TAG = "email"
    const val GENDER_TAG = "gender"
    const val IMC_TAG = "imc"
    const val SUBSCRIBER_TAG = "subscriber"
    const val CREATED_AT_TAG = "created_at"
    const val DEVICE_TAG = "device_name"
    const val APP_VERSION_TAG = "app_version"
    const val COMPLETED_COUNT_TAG = "completed_count"
    const val QUIT_COUNT_TAG = "quit_count"

    /**
     * Pairs of OneSignal tag key and JSON field name. List order is the send order, and
     * removeAllTags deletes exactly these ten keys.
     */
    private val TAGS_CONSTANTS_MAP = listOf(
        Pair(USER_ID_TAG, "userId"),
        Pair(EMAIL_TAG, "email"),
        Pair(GENDER_TAG, "gender"),
        Pair(IMC_TAG, "imc"),
        Pair(SUBSCRIBER_TAG, "subscriber"),
        Pair(CREATED_AT_TAG, "createdAt"),
        Pair(DEVICE_TAG, "deviceName"),
        Pair(APP_VERSION_TAG, "appVersion"),
        Pair(COMPLETED_COUNT_TAG, "completedCount"),
        Pair(QUIT_COUNT_TAG, "quitCount")
    )

    fun searchAndSendTags(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            var value: String
            for (tuple in TAGS_CONSTANTS_MAP) {
                if (tuple.first == DEVICE_TAG) {
                    // The JSON is ignored here: a manufacturer "Samsung" and model "SM-G991B" give
                    // "samsung_sm-g991b".
                    value = "${Build.MANUFACTURER.lowercase(Locale.getDefault())}_${Build.MODEL.lowercase(Locale.getDefault())}"
                    OneSignal.sendTag(tuple.first, value)
                    continue
                }
                if (jsonObject.has(tuple.second)) {
                    // Fields absent from the payload are skipped. Numbers and booleans are sent as
                    // their text, so 42 becomes "42".
                    value = jsonObject.get(tuple.second).toString()
                    OneSignal.sendTag(tuple.first, value)
                }
            }
        } catch (exc: Exception) {
            // Tags sent before a parse or send error stay sent; the failure is only logged.
            Timber.tag("OneSignalTagsHelper").d("json parse failed")
        }
    }

    fun setTag(tagName: String, tag: String = "") {
        when (tagName) {
            DEVICE_TAG -> {
                OneSignal.sendTag(tagName, "${Build.MANUFACTURER.lowercase(Locale.getDefault())}_${Build.MODEL.lowercase(Locale.getDefault())}")
            }
            APP_VERSION_TAG -> {
                // Ignores the tag argument and always sends the fixed value 105.
                OneSignal.sendTag(tagName, 105.toString())
            }
            else -> OneSignal.sendTag(tagName, tag)
        }
    }

    fun removeAllTags() {
        TAGS_CONSTANTS_MAP.forEach { key ->
            OneSignal.deleteTag(key.first)
        }
    }
}
