/*
 * Accumulates one GPS session in process-wide state: coordinates, per-fix speeds and a running
 * distance in whole metres from Location.distanceTo. Each fix passed to updateSpeedAndDistance
 * shifts a two-slot queue of previous and current locations and appends the point and speed. It
 * then adds the gap between the two slots and pushes the formatted speed and total distance to the
 * callback set by startListen. updateContext restores a saved session, and destroy drops the
 * callback and all state.
 */
package br.com.qualerio.progress.util.helpers

import android.location.Location

import br.com.qualerio.progress.data.model.Coordinate
import br.com.qualerio.progress.data.model.GpsContext
import br.com.qualerio.progress.util.gps.WktLocation
import br.com.qualerio.progress.util.gps.calculateAverageSpeed
import br.com.qualerio.progress.util.gps.simplify

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.util.Formatter
import java.util.LinkedList
import java.util.Locale

import timber.log.Timber

object TrainingGPSHelper {

    private var coordinates = mutableListOf<Coordinate>()
    private var speedList: MutableList<Float> = mutableListOf()
    private var distance = 0
    private var onVelocityChange: ((String, Int) -> Unit)? = null

    /**
     * Holds the previous (first) and current (last) location. A null slot means there is no pair
     * yet, so no distance is added.
     */
    private val locationsAux = LinkedList<Location?>()

    @Synchronized
    fun updateDistance(dist: Int) {
        distance += dist
    }

    @Synchronized
    fun getDistance(): Int = distance

    @Synchronized
    fun getSpeedList(): List<Float> = speedList

    @Synchronized
    fun getCoordinates(): List<Coordinate> = coordinates

    @Synchronized
    fun updateSpeedList(speed: Float) {
        speedList.add(speed)
    }

    @Synchronized
    fun updateCoordinates(coordinate: Coordinate) {
        coordinates.add(coordinate)
    }

    @Synchronized
    fun invokeOnVelocityChange(speed: String, distance: Int) {
        onVelocityChange?.invoke(speed, distance)
    }

    @Synchronized
    fun updateLocationAux(location: Location) {
        locationsAux.add(location)
    }

    @Synchronized
    fun removeLocationAux() {
        locationsAux.remove()
    }

    @Synchronized
    fun firstLocationAux(): Location? {
        return locationsAux.first
    }

    @Synchronized
    fun lastLocationAux(): Location? {
        return locationsAux.last
    }

    @Synchronized
    fun formatSpeed(metric: Boolean = true): String {
        var speed = 0f

        // Average of the last three readings, or the last one when fewer are available
        speedList.takeIf {  it.size >= 3 }?.run {
            (this.lastIndex downTo this.lastIndex - 2).forEach {
                speed += this[it]
            }
            speed /= 3
        } ?: run {
            speedList.takeIf { it.isNotEmpty() }?.also {
                speed = it.last()
            }
        }

        // Uses the default locale, so the decimal separator may be a comma. The flag picks only
        // the unit label.
        return Formatter().apply { format(Locale.getDefault(), "%2.2f", speed) }
            .toString()
            .replace(' ', '0') + " ${if (metric) "km/h" else "mph"}"
    }

    @Synchronized
    fun updateSpeedAndDistance(location: WktLocation) {
        try {
            // Drops the oldest slot and appends the new fix. If the queue is empty, remove throws
            // and the catch refills it with two null slots without adding this fix.
            removeLocationAux()
            updateLocationAux(location)
        } catch (exception: Exception) {
            Timber.d("locAux reset e = ${exception.message}")
            resetLocationAux()
        }
        updateCoordinates(Coordinate(location.latitude, location.longitude))
        updateSpeedList(location.speed)
        // Skipped while the previous slot is null, so the first fix after a reset adds no
        // distance. The metre value is truncated toward zero.
        firstLocationAux()?.distanceTo(lastLocationAux())?.toInt()?.let { dist ->
            updateDistance(dist)
        }
        invokeOnVelocityChange(formatSpeed(), getDistance())
    }

    fun startListen(
        onVelocityChange: (String, Int) -> Unit
    ) {
        resetLocationAux()
        this.onVelocityChange = onVelocityChange
    }

    fun getSimplifiedCoordinates(): List<Coordinate> {
        // fetch runs in the background and its result is not activated here, so getBoolean reads
        // the value already active.
        FirebaseRemoteConfig.getInstance().fetch()
        return if (FirebaseRemoteConfig.getInstance().getBoolean("simplified_gps_coordinates")) {
            simplify(coordinates)
        } else coordinates
    }

    fun getAverageSpeed(): Float {
        return calculateAverageSpeed(speedList)
    }

    fun updateContext(gpsContext: GpsContext) {
        resetLocationAux()
        // clearContext also empties locationsAux, so the next fix goes through the catch above,
        // and two fixes pass before distance grows again.
        clearContext()
        gpsContext.coordinates?.also {
            coordinates.addAll(it)
        }
        gpsContext.speedList?.also {
            speedList.addAll(it)
        }
        distance = gpsContext.distance
    }

    // Keeps two slots: the previous and the current location
    private fun resetLocationAux() {
        with(locationsAux) {
            clear()
            add(null)
            add(null)
        }
    }

    private fun clearContext() {
        distance = 0
        speedList.clear()
        coordinates.clear()
        locationsAux.clear()
    }

    fun destroy() {
        onVelocityChange = null
        clearContext()
    }
}
