/*
 * Holds the location selection and the home setting. Home resolves to the id the user fixed when
 * there is one, else to the geo location's place id. Each assignment to fixedHomeId dispatches a
 * home delta, even when the value is unchanged, although the options' own signal only fires on a
 * real change.
 */
package yo.lib.model.location

import rs.lib.core.event.Event
import rs.lib.delta.DeltaEvent
import rs.lib.signal.Signal
import yo.lib.model.location.geo.GeoLocationInfo
import yo.lib.model.repository.Options

class LocationManager {
    val onChange = Signal<Event>()
    val geoLocationInfo = GeoLocationInfo()
    var selectedId: String? = null

    /** The home the user fixed; null while home follows the geo location. */
    var fixedHomeId: String?
        get() = Options.getRead().getString("fixedHomeId")
        set(value) {
            Options.getRead().setString("fixedHomeId", value)
            onChange.dispatch(DeltaEvent(LocationManagerDelta(home = true)))
        }

    fun resolveHomeId(): String? = fixedHomeId ?: geoLocationInfo.locationId
}
