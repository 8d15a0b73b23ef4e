// Stand-in for Google Fit's data model (data types, fields, sources, buckets, data sets and points).
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class DataType private constructor(val name: String, internal val scope: String) {
    companion object {
        private const val ACTIVITY = "https://www.googleapis.com/auth/fitness.activity"
        private const val BODY = "https://www.googleapis.com/auth/fitness.body"
        val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", ACTIVITY)
        val TYPE_STEP_COUNT_CUMULATIVE = DataType("com.google.step_count.cumulative", ACTIVITY)
        val TYPE_CALORIES_EXPENDED = DataType("com.google.calories.expended", ACTIVITY)
        val TYPE_ACTIVITY_SEGMENT = DataType("com.google.activity.segment", ACTIVITY)
        val TYPE_HEIGHT = DataType("com.google.height", BODY)
        val TYPE_WEIGHT = DataType("com.google.weight", BODY)
        /**
         * A separate object from TYPE_STEP_COUNT_DELTA with the same name, and no equals is
         * defined, so the two compare unequal; in Google Fit they are one type.
         */
        val AGGREGATE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta", ACTIVITY)
        val AGGREGATE_ACTIVITY_SUMMARY = DataType("com.google.activity.summary", ACTIVITY)
    }
}

class Field private constructor(val name: String) {
    companion object {
        val FIELD_ACTIVITY = Field("activity")
        val FIELD_HEIGHT = Field("height")
        val FIELD_STEPS = Field("steps")
        val FIELD_WEIGHT = Field("weight")
    }
}

class DataSource private constructor(val dataType: DataType?, val type: Int, val streamName: String?, val appPackageName: String?) {
    class Builder {
        private var dataType: DataType? = null
        private var type = 0
        private var streamName: String? = null
        private var appPackageName: String? = null

        fun setDataType(dataType: DataType) = apply { this.dataType = dataType }
        fun setType(type: Int) = apply { this.type = type }
        fun setStreamName(name: String) = apply { streamName = name }
        fun setAppPackageName(packageName: String) = apply { appPackageName = packageName }
        fun build() = DataSource(dataType, type, streamName, appPackageName)
    }

    companion object {
        const val TYPE_DERIVED = 1
    }
}

class Bucket internal constructor(val dataSets: List<DataSet>)

class DataSet internal constructor(val dataPoints: List<DataPoint>)

/** A reading of [dataType] over a time span, e.g. DataPoint(TYPE_HEIGHT, mapOf(FIELD_HEIGHT to 1.75f), at, at). */
class DataPoint(val dataType: DataType, private val values: Map<Field, Any>, internal val startMillis: Long, internal val endMillis: Long) {
    fun getValue(field: Field) = Value(values[field] ?: throw IllegalArgumentException("No field ${field.name}"))
    fun getStartTime(unit: TimeUnit) = unit.convert(startMillis, TimeUnit.MILLISECONDS)
    fun getEndTime(unit: TimeUnit) = unit.convert(endMillis, TimeUnit.MILLISECONDS)
}

class Value internal constructor(private val value: Any) {
    /**
     * Any stored Number converts; Google Fit throws when reading a float from an int field.
     */
    fun asFloat() = (value as Number).toFloat()
    fun asInt() = (value as Number).toInt()
    fun asActivity() = value as String
}
