/*
 * Holds the app-wide singletons and builds them in a fixed order. The constructor sets
 * Options.instance and RsSystemContext.instance before the model exists. create() assigns instance
 * before building the geo location monitor and the temperature-leap controller, so Host.geti()
 * already works while they are built. The controller is started last.
 */
package yo.host

import android.app.Application
import rs.lib.RsSystemContext
import rs.lib.analytics.Analytics
import yo.app.R
import yo.host.location.PureAndroidGeoLocationMonitor
import yo.lib.model.location.LocationManager
import yo.lib.model.repository.Options
import yo.notification.TemperatureLeapNotificationController

class HostModel {
    val locationManager = LocationManager()
}

/** The app's parts, created once at start by [App]. */
class Host private constructor(app: Application) {
    /** Base URL of the location-info and weather servers, a setting (R.string.server_url). */
    val serverUrl: String = app.getString(R.string.server_url)
    val backgroundMonitor = BackgroundMonitor(app)
    val remoteConfig = RemoteConfig()
    val model: HostModel
    /**
     * lateinit because the monitor is only built in create(), after the constructor; reading it
     * earlier throws.
     */
    lateinit var geoLocationMonitor: PureAndroidGeoLocationMonitor
        private set
    lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
        private set

    init {
        Options.instance = Options(app)
        RsSystemContext.instance = RsSystemContext(Analytics())
        // The model comes after Options.instance because its LocationManager builds a
        // GeoLocationInfo, whose constructor reads the stored geo location through
        // Options.getRead().
        model = HostModel()
    }

    companion object {
        private lateinit var instance: Host

        @JvmStatic
        fun geti() = instance

        fun create(app: Application) {
            // Assigned before the parts below are built and started, so Host.geti() works during
            // their construction.
            instance = Host(app)
            instance.geoLocationMonitor = PureAndroidGeoLocationMonitor(instance.model.locationManager, app)
            instance.temperatureLeapNotificationController = TemperatureLeapNotificationController(app)
            instance.temperatureLeapNotificationController.start()
        }
    }
}
