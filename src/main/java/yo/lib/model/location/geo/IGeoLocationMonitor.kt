/*
 * The contract of the geo location monitor: counted requests turn location tracking and high
 * accuracy on and off, visitedLocationIds lists the place ids reached, and dispose() ends
 * everything.
 */
package yo.lib.model.location.geo

import rs.lib.core.event.Event
import rs.lib.signal.Signal

/**
 * Tells where the device is. Each requestMonitoring() or requestHighAccuracy() is balanced by its
 * release; onLastGeoLocationChange is dispatched when the place of the last location is known.
 */
interface IGeoLocationMonitor {
    val onLastGeoLocationChange: Signal<Event>
    val visitedLocationIds: List<String>

    fun requestMonitoring()
    fun releaseMonitoring()
    fun requestHighAccuracy()
    fun releaseHighAccuracy()
    fun dispose()
}
