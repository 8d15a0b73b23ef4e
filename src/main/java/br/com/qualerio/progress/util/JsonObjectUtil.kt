/*
 * Parses JSON text and reads typed, null-tolerant values from org.json objects. Every getter first
 * calls hasValue, which needs the key to be present and not JSONObject.NULL. An absent or null key
 * gives the default or null instead of the exception JSONObject.get would throw. Numeric getters
 * read the value as text through getString, parse it as a Double and then narrow it. List getters
 * copy a JSONArray into a Kotlin List.
 */
package br.com.qualerio.progress.util

import com.crashlytics.android.Crashlytics
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class JsonObjectUtil {

    companion object {
        /**
         * Returns null for null input and for text JSONObject rejects; the parse exception is
         * reported to Crashlytics, not rethrown.
         */
        fun fromString(rawdata: String?): JSONObject? {
            if (rawdata == null) return null
            var tree: JSONObject? = null
            try {
                tree  = JSONObject(rawdata)
            } catch (exception: Exception) {
                Crashlytics.logException(exception)
            }
            return tree
        }

        fun toString(data: JSONObject): String {
            return data.toString()
        }

        fun isNull(tree: JSONObject, key: String): Boolean {
            // Throws if the key is absent, as JSONObject.get does; callers reach it through
            // hasValue, whose hasKey check short-circuits first.
            return tree.get(key) == JSONObject.NULL
        }

        fun hasKey(tree: JSONObject?, key: String): Boolean {
            return tree?.has(key) ?: false
        }

        fun hasValue(tree: JSONObject, key: String): Boolean {
            return hasKey(tree, key) && !isNull(tree, key)
        }

        fun getString(tree: JSONObject, key: String, defaultValue: String): String {
            val value  = getString(tree, key)
            return value ?: defaultValue
        }

        fun getString(tree: JSONObject, key: String): String? {
            return if (!hasValue(tree, key)) {
                null
            } else {
               // Any value type becomes text through toString, so a number 3 gives "3" and a
               // nested object gives its JSON text.
               tree.get(key).toString()
            }
        }

        fun getInt(tree: JSONObject, key: String, defaultValue: Int): Int? {
            return if (!hasValue(tree, key)) {
                defaultValue
            } else {
                getString(tree, key)?.toDouble()?.toInt()
            }
        }

        fun getLong(tree: JSONObject, key: String, defaultValue: Long): Long? {
            return if (!hasValue(tree, key)) {
                defaultValue
            } else {
                getString(tree, key)?.toDouble()?.toLong()
            }
        }

        fun getFloat(tree: JSONObject, key: String, defaultValue: Float): Float? {
            return if (!hasValue(tree, key)) {
                defaultValue
            } else {
                getString(tree, key)?.toDouble()?.toFloat()
            }
        }

        fun getDouble(tree: JSONObject, key: String, defaultValue: Double): Double? {
            return if (!hasValue(tree, key)) {
                defaultValue
            } else {
                getString(tree, key)?.toDouble()
            }
        }

        fun getBoolean(tree: JSONObject, key: String, defaultValue: Boolean): Boolean {
            return if (!hasValue(tree, key)) {
                defaultValue
            } else {
                // parseBoolean is true only for "true" in any letter case, so a stored 1 or "yes"
                // reads as false.
                java.lang.Boolean.parseBoolean(getString(tree, key))
            }
        }

        /**
         * Copies the array elements in index order; a value that is not a JSONArray makes the cast
         * throw ClassCastException.
         */
        fun getList(tree: JSONObject, key: String): List<JSONObject>? {
            return if (!hasValue(tree, key)) {
                null
            } else {
                (tree.get(key) as JSONArray).let { array -> List(array.length()) { array.get(it) } } as List<JSONObject>
            }
        }

        fun getStringList(tree: JSONObject, key: String): List<String>? {
            return if (!hasValue(tree, key)) {
                null
            } else {
                (tree.get(key) as JSONArray).let { array -> List(array.length()) { array.get(it) } } as List<String>
            }
        }

        /**
         * getDouble converts each element, so numeric strings such as "2.5" are accepted as well
         * as plain numbers.
         */
        fun getDoubleList(tree: JSONObject, key: String): List<Double>? {
            return if (!hasValue(tree, key)) {
                null
            } else {
                (tree.get(key) as JSONArray).let { array -> List(array.length()) { array.getDouble(it) } }
            }
        }

        fun getObject(tree: JSONObject, key: String): JSONObject? {
            return if (!hasValue(tree, key)) {
                null
            } else {
                try {
                    // A value of another type, such as a JSONArray, lands in the catch and yields
                    // null rather than an exception.
                    tree.get(key) as JSONObject
                } catch(casteException: ClassCastException) {
                    return null
                }

            }
        }

        fun getDate(tree: JSONObject, key: String): Date? {
            return if (!hasValue(tree, key)) {
                null
            } else {
                NMUtil.dateFromService(tree.get(key).toString())
            }
        }
    }
}
