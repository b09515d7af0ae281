/*
 * Android implementation of the monitor built directly on the system LocationManager. The one-shot
 * task picks the best last-known fix from the passive and network providers, plus GPS when high
 * accuracy is requested. Continuous monitoring registers a listener whose criteria follow the
 * accuracy request and restarts it when that request changes. Each listener fix must pass
 * isBetterLocation against the current fix before it reaches monitoringLocationChanged.
 */
package yo.host.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import rs.lib.RsError
import rs.lib.Logger
import rs.lib.locale.Translator
import rs.lib.time.TimeUtil

class PureAndroidGeoLocationMonitor
/**
 * see [yo.lib.model.location.geo.IGeoLocationMonitor] for usage
 */
(myLocationManager: yo.lib.model.location.LocationManager, myContext: Context) : AbstractGeoLocationMonitor(myLocationManager, myContext) {
    private val locationListener: LocationListener
    private val locationService: android.location.LocationManager = myContext.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    // True only while the listener is registered; stays false when the permission check fails, so
    // stopping and restarting skip removal.
    private var monitoringActive: Boolean = false

    init {

        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location?) {
                if (location == null) return
                // Fixes not better than the current one are logged and dropped, so the base class
                // sees only improving positions.
                if (!isBetterLocation(location, this@PureAndroidGeoLocationMonitor.location)) {
                    Logger.log("onLocationChanged(), NOT better location (${location.latitude}, ${location.longitude}, acc=${location.accuracy}, provider=${location.provider}, time=${TimeUtil.formatTime(location.time)})")
                    return
                }
                monitoringLocationChanged(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                Logger.log("PureAndroidLocationMonitor.onStatusChanged(), provider=$provider, status=$status")
            }

            override fun onProviderEnabled(provider: String) {

            }

            override fun onProviderDisabled(provider: String) {

            }
        }
    }

    override fun createLocationTask(): AndroidLocationRequestTask {
        return object : AndroidLocationRequestTask() {

            /**
             * Without fine location permission on Android 6 and later, the task finishes with an
             * error instead of a fix.
             */
            override fun doStart() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (this@PureAndroidGeoLocationMonitor.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        errorFinish(RsError("error", Translator.translate("Permission required")))
                        return
                    }
                }
                val goodProviderNames = ArrayList<String>()
                goodProviderNames.add(LocationManager.PASSIVE_PROVIDER)
                goodProviderNames.add(LocationManager.NETWORK_PROVIDER)
                if (isHighAccuracy) {
                    goodProviderNames.add(LocationManager.GPS_PROVIDER)
                }
                var bestLocation: Location? = null
                // Walks the providers in order, keeping the better of the running best and each
                // provider's last known fix; for example, a null network fix leaves the passive
                // one in place. The task's location ends as that best fix, or null if no provider
                // had one.
                for (providerName in goodProviderNames) {
                    var lastLocation: Location? = locationService.getLastKnownLocation(providerName)
                    if (lastLocation == null || !isBetterLocation(lastLocation, bestLocation)) {
                        lastLocation = bestLocation
                    }
                    bestLocation = lastLocation
                    this.location = lastLocation
                }
                done()
            }

        }
    }

    override fun onStartMonitoring() {
        startLocationUpdates()
    }

    override fun onStopMonitoring() {
        // Guarded because startLocationUpdates may have returned early on missing permission, and
        // stopLocationUpdates throws when nothing is registered.
        if (monitoringActive) stopLocationUpdates()
    }

    /**
     * Starts location updates
     */
    private fun startLocationUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Registered tasks receive the error, while the base class still counts monitoring
                // as on with no updates registered.
                notifyError(RsError("error", Translator.translate("Permission required")))
                return
            }
        }
        if (monitoringActive) throw IllegalStateException("location updates already running")
        monitoringActive = true
        val criteria = Criteria()
        if (isHighAccuracy) {
            criteria.accuracy = Criteria.ACCURACY_FINE
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }
        // Updates arrive at most every 300000 ms (5 minutes) and 1000 m apart, matching the 1 km
        // download threshold; fastUpdates removes both limits. Callbacks run on the main looper.
        val minTime = if (AbstractGeoLocationMonitor.fastUpdates) 0L else (5 * 60000).toLong()
        val minDistance = if (AbstractGeoLocationMonitor.fastUpdates) 0f else 1000f
        locationService.requestLocationUpdates(minTime, minDistance, criteria, locationListener, Looper.getMainLooper())
    }

    /**
     * Stops all running location updates
     */
    private fun stopLocationUpdates() {
        if (!monitoringActive) throw IllegalStateException("location updates are not running")
        monitoringActive = false
        locationService.removeUpdates(locationListener)
    }

    // Re-registers so the current accuracy criteria apply; does nothing when updates are not
    // running.
    private fun restartLocationUpdates() {
        if (monitoringActive) {
            stopLocationUpdates()
            startLocationUpdates()
        }
    }

    override fun onAccuracyChanged() {
        restartLocationUpdates()
    }

    override fun onDispose() {}

    /** Determines whether one Location reading is better than the current Location fix  */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        // Time decides first: a fix more than ten minutes newer wins and one more than ten minutes
        // older loses. Otherwise a more accurate fix wins, and a newer one wins unless less
        // accurate, or if at most 200 m worse from the same provider. Accuracy above 500 m counts
        // as neither more nor less accurate. For example, a fix two minutes newer at 50 m against
        // 20 m wins from the same provider but not from another.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }
        val ACCURACY_THRESHOLD = 500
        val DOUBTFUL_DISTANCE_THRESHOLD = 200
        val TEN_MINUTES = (10 * 60 * 1000).toLong()

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyOlder = timeDelta < -1 * TEN_MINUTES
        val isSignificantlyNewer = timeDelta > TEN_MINUTES
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than ten minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        val isNewer = timeDelta > 0

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        val isUnknownAccuracy = location.accuracy > ACCURACY_THRESHOLD
        val isLessAccurate = !isUnknownAccuracy && accuracyDelta > 0

        val isMoreAccurate = !isUnknownAccuracy && accuracyDelta < 0

        val isSignificantlyLessAccurate = !isUnknownAccuracy && accuracyDelta > DOUBTFUL_DISTANCE_THRESHOLD

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.provider == currentBestLocation.provider

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
    }
}
