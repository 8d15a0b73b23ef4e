// Stand-in for Google Fit's DataReadRequest: what a history read asks for.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(
    val reads: List<DataType>,
    val aggregates: List<Pair<Any, DataType>>,
    val bucketMillis: Long,
    val byActivitySegment: Boolean,
    val startMillis: Long,
    val endMillis: Long,
    val limit: Int
) {
    class Builder {
        private val reads = mutableListOf<DataType>()
        private val aggregates = mutableListOf<Pair<Any, DataType>>()
        private var bucketMillis = 0L
        private var byActivitySegment = false
        private var startMillis = 0L
        private var endMillis = 0L
        private var limit = 0

        fun read(dataType: DataType) = apply { reads.add(dataType) }
        fun aggregate(source: DataSource, output: DataType) = apply { aggregates.add(source to output) }
        fun aggregate(input: DataType, output: DataType) = apply { aggregates.add(input to output) }
        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucketMillis = unit.toMillis(duration.toLong()) }
        fun bucketByActivitySegment(minDuration: Int, unit: TimeUnit) = apply {
            bucketMillis = unit.toMillis(minDuration.toLong())
            byActivitySegment = true
        }
        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }
        fun setLimit(limit: Int) = apply { this.limit = limit }
        /**
         * Nothing is checked here; Google Fit's builder throws when no type is read or aggregated
         * or the time range is unset.
         */
        fun build() = DataReadRequest(reads, aggregates, bucketMillis, byActivitySegment, startMillis, endMillis, limit)
    }
}
