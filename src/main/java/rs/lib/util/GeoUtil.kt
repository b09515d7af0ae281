/*
 * Computes the distance between two points given in degrees, on a sphere of the Earth's mean
 * radius.
 */
package rs.lib.util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtil {
    private const val EARTH_RADIUS_METERS = 6371000.0

    /** Great-circle distance in meters (haversine). */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // For example, points one degree of latitude apart give about 111.2 km.
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
    }
}
