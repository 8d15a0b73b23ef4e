/*
 * Wraps a copy of an Android Location. When metricUnits is false, it reports accuracy, altitude
 * and distance in feet and speed in miles per hour. In metric mode, speed is converted from m/s to
 * km/h and the other values stay in metres.
 */
package br.com.qualerio.progress.util.gps

import android.location.Location

import java.io.Serializable

class WktLocation(val location: Location, var metricUnits: Boolean = true) : Location(location), Serializable {

    override fun getAccuracy(): Float {
        val a = super.getAccuracy()
        return if (metricUnits) a else 3.28084f * a
    }

    override fun getAltitude(): Double {
        val al = super.getAltitude()
        return if (metricUnits) al else 3.28083989501312 * al
    }

    override fun getSpeed(): Float {
        val f = super.getSpeed() * 3.6f
        return if (metricUnits) f else (2.2369363f * f) / 3.6f
    }

    override fun distanceTo(dest: Location): Float {
        val f = super.distanceTo(dest)
        return if (metricUnits) f else 3.28084f * f
    }


}
