/*
 * A named place with its weather; the id ID_HOME resolves through LocationManager to the current
 * home id, and any other id is used as it is.
 */
package yo.lib.model.location

import yo.lib.model.location.weather.LocationWeather

class Location(private val locationManager: LocationManager, val name: String) {
    var id: String? = null
    val weather = LocationWeather()

    val resolvedId: String?
        get() = if (id == ID_HOME) locationManager.resolveHomeId() else id

    companion object {
        const val ID_HOME = "#home"
    }
}
