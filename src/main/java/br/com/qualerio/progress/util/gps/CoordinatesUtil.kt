/*
 * Geometry helpers for GPS tracks. simplify thins a coordinate list by Ramer–Douglas–Peucker
 * recursion, calling perpendicularDistance to find the interior point farthest from the chord that
 * joins the first and last points. meterDistanceBetweenPoints returns a great-circle distance in
 * whole metres, calculateAverageSpeed returns a plain mean, and getMockCoordinates returns a fixed
 * 23-point track.
 */
package br.com.qualerio.progress.util.gps

import br.com.qualerio.progress.data.model.Coordinate

/**
 * epsilon is compared with perpendicularDistance, which works in raw degrees, so epsilon is a
 * threshold in degrees, not metres.
 */
fun simplify(points: List<Coordinate>, epsilon: Double = 0.000085): MutableList<Coordinate> {
    return if (points.isNotEmpty()) {
        var dmax = 0.0
        var index = 0
        val end = points.size
        // With fewer than three points this range is empty, dmax stays 0 and only the first and
        // last points are returned.
        for (i in 1..end - 2) {
            val d = perpendicularDistance(points[i], points[0], points[end - 1])
            if (d > dmax) {
                index = i
                dmax = d
            }
        }

        val resultList: MutableList<Coordinate>
        // The list splits at the farthest point, which ends the first half and starts the second.
        // Dropping the first result's last element keeps that point only once. For example, index
        // 4 gives the halves 0..4 and 4..end-1.
        if (dmax > epsilon) {
            val recResults1 = simplify(points.subList(0, index + 1), epsilon)
            val recResults2 = simplify(points.subList(index, end), epsilon)

            resultList = mutableListOf(
                recResults1.subList(0, recResults1.lastIndex),
                recResults2
            ).flatMap { i -> i.toList() }.toMutableList()
        } else {
            resultList = mutableListOf(points[0], points[end - 1])
        }

        resultList
    } else {
        mutableListOf()
    }
}

/**
 * Distance from pt to the line through lineFrom and lineTo, with longitude as x and latitude as y:
 * the absolute cross product divided by the chord length.
 */
private fun perpendicularDistance(pt: Coordinate, lineFrom: Coordinate, lineTo: Coordinate): Double {
    val denominator =
        Math.sqrt(
            Math.pow((lineTo.longitude - lineFrom.longitude), 2.0) +
                    Math.pow((lineTo.latitude - lineFrom.latitude), 2.0)
        )
    val numerator =
        Math.abs(
            ((lineTo.longitude - lineFrom.longitude) * (lineFrom.latitude - pt.latitude)) -
                    ((lineFrom.longitude - pt.longitude) * (lineTo.latitude - lineFrom.latitude))
        )

    return numerator / denominator
}


fun meterDistanceBetweenPoints(location0: Coordinate, location1: Coordinate): Int {
    val lat_a = location0.latitude
    val lng_a = location0.longitude
    val lat_b = location1.latitude
    val lng_b = location1.longitude
    val earthRadius = 6366000
    val degreesPerRadian = 57.29577951308232.toFloat()
    val l1 = lat_a / degreesPerRadian
    val l2 = lng_a / degreesPerRadian
    val l3 = lat_b / degreesPerRadian
    val l4 = lng_b / degreesPerRadian
    // The three terms add up to cos(l1)cos(l3)cos(l2 - l4) + sin(l1)sin(l3), the spherical law of
    // cosines. acos of that sum gives the central angle in radians, and the radius times that
    // angle is truncated to Int.
    val t = Math.cos(l1) * Math.cos(l2) * Math.cos(l3) * Math.cos(l4)
    val t2 = Math
        .cos(l1) * Math.sin(l2) * Math.cos(l3) * Math.sin(l4)
    val t3 = Math.sin(l1) * Math.sin(l3)
    val tt = Math.acos(t + t2 + t3)

    return (earthRadius * tt).toInt()
}

fun calculateAverageSpeed(speedList: List<Float>): Float {
    var average = 0.0
    if (speedList.isNotEmpty()) {
        for (speed in speedList) {
            average += speed
        }
        // An empty list skips the division and returns 0.
        average /= speedList.size
    }
    return average.toFloat()
}

fun getMockCoordinates(): MutableList<Coordinate> {
    return mutableListOf(
        Coordinate(-22.02297823, -47.89463265),
        Coordinate(-22.02304616, -47.89462391),
        Coordinate(-22.02315959, -47.89452321),
        Coordinate(-22.02323797, -47.89450428),
        Coordinate(-22.02333773, -47.89449909),
        Coordinate(-22.0235903, -47.89458673),
        Coordinate(-22.02336114, -47.89489689),
        Coordinate(-22.02328778, -47.89494408),
        Coordinate(-22.02330608, -47.89497472),
        Coordinate(-22.02340398, -47.89493341),
        Coordinate(-22.02343935, -47.89475529),
        Coordinate(-22.02379266, -47.89469742),
        Coordinate(-22.02384742, -47.89453791),
        Coordinate(-22.02397012, -47.89456456),
        Coordinate(-22.02406485, -47.89449556),
        Coordinate(-22.02421511, -47.89427111),
        Coordinate(-22.02436635, -47.8942492),
        Coordinate(-22.02436325, -47.89408783),
        Coordinate(-22.02430736, -47.89395712),
        Coordinate(-22.02435419, -47.89379481),
        Coordinate(-22.02430821, -47.8938924),
        Coordinate(-22.02436332, -47.89357374),
        Coordinate(-22.02433484, -47.89355754)
    )
}
