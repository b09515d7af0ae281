/*
 * Keeps track of the device's position for the app and turns position changes into location-info
 * downloads. Callers take counted references with requestMonitoring and requestHighAccuracy, or
 * register LocationTask objects. When continuous monitoring is off, a one-shot task from
 * createLocationTask supplies a first fix, and its finish decides through updateMonitoring whether
 * subclass monitoring starts. Every fix goes through monitoringLocationChanged, which compares it
 * with the coordinates stored in the LocationManager's geo info and starts, keeps or cancels a
 * download on the foreground or background downloader. Results come back through
 * onLocationInfoKnown, which persists them, dispatches onLastGeoLocationChange and updates every
 * registered task.
 */
package yo.host.location

import android.content.Context
import android.location.Location
import com.google.android.gms.common.api.ResolvableApiException
import rs.lib.DebugLog
import rs.lib.RsError
import rs.lib.app.config.AppFeatures
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.base.task.Task
import rs.lib.base.task.TaskEvent
import rs.lib.signal.Signal
import rs.lib.util.GeoUtil
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.geo.IGeoLocationMonitor

/**
 * Subclasses supply the one-shot task and the start, stop, accuracy and dispose hooks; this class
 * owns the request counters and decides when those hooks run.
 */
abstract class AbstractGeoLocationMonitor
/**
 * see [IGeoLocationMonitor] for usage
 */
(myLocationManager: LocationManager, myContext: Context) : IGeoLocationMonitor {
    interface GeoLocationListener

    protected val locationManager: LocationManager
    protected val context: Context
    private var disposed = false
    // Latest fix received from either the one-shot task or monitoring; null until the first fix,
    // and igniteLocationInfoTask requires it to be set.
    protected var location: Location? = null
        private set
    private val lastGeoLocationChange: Signal<Event> = Signal<Event>()
    override val onLastGeoLocationChange: Signal<Event>
        get() {
            return lastGeoLocationChange
        }
    // Ids reported through onLocationInfoKnown, oldest first and at most 50, seeded with the
    // persisted geo location id.
    final override val visitedLocationIds = ArrayList<String>()
    // Each registered task gets onUpdate calls for new info, unchanged info or errors, and a
    // non-empty list alone keeps monitoring running.
    private val requestTasks = ArrayList<LocationTask>()
    private var monitoring: Boolean = false
    // Counts requestMonitoring calls not yet matched by releaseMonitoring; any value above zero
    // keeps monitoring on.
    private var monitorRequestCount: Int = 0
    private var highAccuracyRequestCount: Int = 0
    var resolutionException: ResolvableApiException? = null
        private set
    /**
     * Start location monitoring is in progress
     */
    private var starting: Boolean = false
    private var locationTask: AndroidLocationRequestTask? = null
    /**
     * Return last known __lastGeoLocation info__ or null
     */
    var locationInfo: LocationInfo? = null
        private set
    private val foregroundDownloader: ForegroundLocationInfoDownloader
    private var backgroundDownloader: BackgroundLocationInfoDownloader? = null
    /**
     * _Current_ downloader is tasks being run by it or, if nothing is running, the one to start next task if required
     */
    private var currentDownloader: LocationInfoDownloader
    private var listener: GeoLocationListener? = null
    // Subscribed to the host background monitor only between startMonitoring and stopMonitoring.
    private val backgroundStateListener: EventListener<Event>

    init {
        locationManager = myLocationManager
        context = myContext
        // Restores the last persisted location info so it is available before any new fix arrives.
        val lastGeoInfo = locationManager.geoLocationInfo
        val lastLocationId = lastGeoInfo.locationId
        if (lastLocationId != null) {
            locationInfo = LocationInfoCollection.geti().get(lastLocationId)
            visitedLocationIds.add(lastLocationId)
        }
        foregroundDownloader = ForegroundLocationInfoDownloader(myContext)
        if (AppFeatures.backgroundDownloadEnabled) {
            backgroundDownloader = BackgroundLocationInfoDownloader()
        }
        // Chosen from the background state at construction; igniteLocationInfoTask replaces it
        // later.
        currentDownloader = selectDownloader()
        // On a foreground/background switch, a known fix still more than 1 km from the stored
        // coordinates is downloaded again with force set, so the downloader suited to the new
        // state picks it up.
        backgroundStateListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                DebugLog.log("GoogleGeoLocationMonitor.onBackgroundStateChange()")
                val location = location ?: return
                val lastGeoInfo = locationManager.geoLocationInfo
                val lastLatitude = lastGeoInfo.latitude
                val lastLongitude = lastGeoInfo.longitude
                val needDownload = needDownloadLocationInfo(lastLatitude, lastLongitude, location)
                if (needDownload) {
                    igniteLocationInfoTask(true)
                }
            }
        }

    }

    protected abstract fun onDispose()

    // The disposed flag is set first so that a one-shot task finishing later does nothing;
    // monitoring is stopped only if running, since stopMonitoring throws otherwise.
    override fun dispose() {
        disposed = true
        onDispose()
        if (monitoring) {
            stopMonitoring()
        }
        foregroundDownloader.dispose()
        backgroundDownloader?.dispose()
    }

    // At most one one-shot task exists at a time and a second call throws, so callers check
    // locationTask first. Its fix goes to monitoringLocationChanged, then updateMonitoring decides
    // whether continuous monitoring follows.
    private fun startLocationTask() {
        if (locationTask != null) {
            throw IllegalStateException("locationTask is already running")
        }
        val locationRequestTask = createLocationTask()
        locationRequestTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // Cleared first so that anything started from the handlers below may start a new
                // task without hitting the check above. A disposed monitor starts nothing more.
                locationTask = null
                if (disposed) return
                val location = locationRequestTask.location
                if (location != null) {
                    monitoringLocationChanged(location)
                }
                updateMonitoring()
            }
        }
        locationTask = locationRequestTask
        locationRequestTask.start()
    }

    /**
     * Decide whether we need to keep monitoring running or not
     */
    private fun updateMonitoring() {
        // A request released while onStartMonitoring runs would otherwise re-enter and stop
        // monitoring before startMonitoring finishes; the check after startMonitoring below covers
        // that case.
        if (starting) {
            return
        }
        val needMonitoring = needMonitoring()
        if (debugEnabled) DebugLog.log("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        if (monitoring == needMonitoring) return
        if (!needMonitoring) {
            stopMonitoring()
            return
        }
        startMonitoring()

        // Handlers run during start, such as tasks removing themselves after an error, may have
        // dropped the last request; if so monitoring is stopped again at once.
        if (!needMonitoring()) {
            stopMonitoring()
        }
    }

    // For example, one registered task with a request count of zero still needs monitoring.
    private fun needMonitoring(): Boolean {
        return monitorRequestCount != 0 || requestTasks.size != 0
    }

    private fun startMonitoring() {
        if (monitoring) {
            throw IllegalStateException("already monitoring")
        }
        monitoring = true
        // Held true while onStartMonitoring runs so nested updateMonitoring calls return early.
        starting = true
        val host = Host.geti()
        host.backgroundMonitor.stateEvent.add(backgroundStateListener)
        onStartMonitoring()
        starting = false
    }

    protected abstract fun onStartMonitoring()

    private fun stopMonitoring() {
        if (!monitoring) {
            throw IllegalStateException("monitoring is already stopped")
        }
        monitoring = false
        val host = Host.geti()
        host.backgroundMonitor.stateEvent.remove(backgroundStateListener)
        onStopMonitoring()
    }

    protected abstract fun onStopMonitoring()

    // If monitoring already runs and known info is not being replaced by a download, the new task
    // is answered at once; otherwise it waits for the next fix or info. Monitoring is not started
    // here directly: the one-shot task's finish calls updateMonitoring.
    fun addRequestTask(task: LocationTask) {
        requestTasks.add(task)
        if (monitoring) {
            if (locationInfo != null && !currentDownloader.isRunning) {
                task.onUpdate(location, locationInfo, null)
            }
        } else if (locationTask == null) {
            // While a one-shot location task runs, the new task waits for its fix.
            startLocationTask()
        }
    }

    // Removing a task not in the list changes nothing; updateMonitoring then stops monitoring if
    // nothing else needs it.
    fun removeRequestTask(task: LocationTask?) {
        requestTasks.remove(task)
        updateMonitoring()
    }

    protected abstract fun createLocationTask(): AndroidLocationRequestTask

    // The count rises even when no work starts; monitoring begins once a one-shot task finishes
    // and updateMonitoring sees the count above zero.
    override fun requestMonitoring() {
        monitorRequestCount++
        if (monitoring) return
        if (locationTask != null) return
        startLocationTask()
    }

    // Releasing below zero throws; reaching zero with no tasks registered stops monitoring.
    override fun releaseMonitoring() {
        if (monitorRequestCount == 0) throw IllegalStateException("monitorRequestCount is 0")
        monitorRequestCount--
        updateMonitoring()
    }

    // Only the transition from 0 to 1 notifies the subclass, and releaseHighAccuracy only the one
    // from 1 to 0, so nested requests cause no extra restarts.
    override fun requestHighAccuracy() {
        highAccuracyRequestCount++
        if (highAccuracyRequestCount == 1) onAccuracyChanged()
    }

    override fun releaseHighAccuracy() {
        if (highAccuracyRequestCount == 0) throw IllegalStateException("highAccuracyRequestCount is 0")
        highAccuracyRequestCount--
        if (highAccuracyRequestCount == 0) onAccuracyChanged()
    }

    protected abstract fun onAccuracyChanged()

    protected val isHighAccuracy: Boolean
        get() = highAccuracyRequestCount > 0

    /**
     * Handles a new location reported by monitoring or by a location request task.
     */
    protected fun monitoringLocationChanged(location: Location) {
        // Stored before the download decision, so later downloads and newly added tasks use this
        // fix.
        this.location = location
        if (debugEnabled) DebugLog.log("GeoLocationMonitor.monitoringLocationChange(), lat=${location.latitude}, lon=${location.longitude}")
        val lastGeoInfo = locationManager.geoLocationInfo
        val lastGeoLatitude = lastGeoInfo.latitude
        val lastGeoLongitude = lastGeoInfo.longitude
        var needDownload = this.needDownloadLocationInfo(lastGeoLatitude, lastGeoLongitude, location)
        if (debugEnabled) DebugLog.log("lastGeoInfo.needDownload=$needDownload, lastGeoInfo.getLatitude()=$lastGeoLatitude, lastGeoInfo.getLongitude()=$lastGeoLongitude")
        val isDownloadInProgress = currentDownloader.isRunning
        // A fix within 1 km of the stored coordinates makes any running download unneeded, so it
        // is cancelled and tasks get the existing info.
        if (!needDownload) {
            if (isDownloadInProgress) {
                currentDownloader.cancel()
            }
        } else if (isDownloadInProgress) {
            // new location is for different locationInfo, check if we need to allow new download
            val pendingLocation = currentDownloader.pendingLocation
            // The new fix is far from the stored coordinates and a download runs; if the fix is
            // also within 1 km of the one being downloaded, that download continues and tasks are
            // not updated now.
            needDownload = needDownloadLocationInfo(pendingLocation!!.getLatitude(), pendingLocation.getLongitude(), location)
            if (debugEnabled) DebugLog.log("pending.needDownload=$needDownload, pendingLocation.getLatitude()=${pendingLocation.getLatitude()}, pendingLocation.getLongitude()=${pendingLocation.getLongitude()}")
            if (!needDownload) {
                return
            } else {
                // cancel in progress location download. It will start again as needed with new location
                currentDownloader.cancel()
            }
        }
        if (needDownload) {
            igniteLocationInfoTask(false)
        } else {
            for (i in 0 until requestTasks.size) {
                val task = requestTasks[i]
                task.onUpdate(location, locationInfo, null)
            }
        }
    }

    // Each task receives the error with null location and info.
    protected fun notifyError(error: RsError?) {
        for (i in 0 until requestTasks.size) {
            val task = requestTasks[i]
            task.onUpdate(null, null, error)
        }
    }

    // Returns true when the stored coordinates are NaN or more than 1000 m from the fix; for
    // example, 1500 m gives true and 800 m false. With useFixedLocation the fixed coordinates
    // replace the fix's.
    private fun needDownloadLocationInfo(lastGeoLatitude: Double, lastGeoLongitude: Double, location: Location): Boolean {
        var latitude = location.getLatitude()
        var longitude = location.getLongitude()
        if (useFixedLocation) {
            latitude = fixedLatitude
            longitude = fixedLongitude
        }

        if (lastGeoLatitude.isNaN() || lastGeoLongitude.isNaN()) return true

        val distanceToLastLocation = GeoUtil.distance(lastGeoLatitude, lastGeoLongitude, latitude, longitude)
        // 1 km in meters
        val needDownload = distanceToLastLocation > 1000

        if (debugEnabled && !fastUpdates) {
            DebugLog.log("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$needDownload\ndistance between location and last lastGeoLocation is $distanceToLastLocation meters")
        }
        return needDownload
    }

    /**
     * Report known __last locationInfo__.
     * Location may be known from previous monitoring (stored in
     * [yo.lib.model.location.geo.GeoLocationInfo]) or comes new from download request.
     */
    fun onLocationInfoKnown(latitude: Double, longitude: Double, locationInfo: LocationInfo) {
        // Moves the id to the end of visitedLocationIds: with 50 ids a new one makes 51 and index
        // 0 is dropped, while a repeated id only moves and the size stays. The info must already
        // be in LocationInfoCollection or this throws; the given coordinates and id are persisted
        // before listeners and tasks are told.
        val id = locationInfo.getId()
        DebugLog.log("GeoLocationMonitor.locationInfoKnown(), add visited location=" + id)
        // add it as visited and move on top of list
        var n = visitedLocationIds.indexOf(id)
        if (n != -1) visitedLocationIds.removeAt(n)
        visitedLocationIds.add(id)
        n = visitedLocationIds.size
        if (n > 50) visitedLocationIds.removeAt(0)
        this.locationInfo = locationInfo
        if (debugEnabled) DebugLog.log("id=$id, name=${locationInfo.formatTitleWithSubtitle()}")
        val collection = LocationInfoCollection.geti()
        if (collection.get(id) == null) throw RuntimeException("LocationInfo is null for locationId=" + id)
        val lastGeoInfo = locationManager.geoLocationInfo
        // These coordinates become the reference point for the 1 km checks in
        // needDownloadLocationInfo.
        lastGeoInfo.setCoordinates(latitude, longitude)
        lastGeoInfo.setLocationId(id)
        lastGeoInfo.apply()
        onLastGeoLocationChange.dispatch(null)
        for (i in 0 until requestTasks.size) {
            val task = requestTasks[i]
            task.onUpdate(location, locationInfo, null)
        }
    }

    // Throws if no fix is known. Refreshes the foreground downloader's enabled flag from remote
    // config and picks a downloader; a download already running on that same downloader for
    // exactly the same coordinates is left alone. Otherwise running downloads on the old and new
    // downloader are cancelled first, so only one runs.
    private fun igniteLocationInfoTask(force: Boolean) {
        val host = Host.geti()
        val backgroundMonitor = host.backgroundMonitor
        val background = backgroundMonitor.isBackground
        if (debugEnabled) DebugLog.log("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=$background")
        if (location == null) {
            throw IllegalStateException("igniteLocationInfoTask(), location is null, skipped")
        }
        val remoteConfig = Host.geti().remoteConfig
        foregroundDownloader.enabled = remoteConfig.isEnabled
        val infoDownloader = selectDownloader()
        DebugLog.log("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + background
                + ", infoDownloader=" + (if (infoDownloader === foregroundDownloader) "foreground" else "background")
                + ", currentDownloader=" + (if (currentDownloader !== foregroundDownloader) "background" else "foreground"))
        val location = this.location

        // Make sure we do not start repeating requests for same location when there is already one in the pipe
        if (currentDownloader === infoDownloader && infoDownloader.isRunning && isSameCoordinate(infoDownloader.pendingLocation, location)) {
            var loc = "location is null"
            var latitude = 0.0
            var longitude = 0.0
            if (location != null) {
                latitude = location.getLatitude()
                longitude = location.getLongitude()
                loc = "location lat=" + latitude + ", lon=" + longitude
            }
            DebugLog.log("New location-info download skipped, because info download is in progress for the same coordinates," + loc)
            return
        }


        // before cancel check is in progress task we started with previous downloader and stop it
        if (currentDownloader.isRunning) {
            if (debugEnabled) {
                DebugLog.log("GoogleGeoLocationMonitor, before currentDownloader.cancel()")
            }
            currentDownloader.cancel()
        }
        // before cancel check we may have task ongoing with the same downloader
        if (infoDownloader.isRunning) {
            if (debugEnabled) DebugLog.log("GoogleGeoLocationMonitor, before infoDownloader.cancel()")
            infoDownloader.cancel()
        }
        // Recorded as current so that later cancels and pending-location checks target this
        // downloader.
        currentDownloader = infoDownloader
        infoDownloader.download(this.location, force)

    }

    /**
     * Decide for background location-info downloader or foreground one
     */
    private fun selectDownloader(): LocationInfoDownloader {
        // The background downloader is used only when the app is in the background, remote config
        // is not enabled and the feature created it; otherwise the foreground one is used.
        val host = Host.geti()
        val remoteConfig = host.remoteConfig
        val backgroundMonitor = host.backgroundMonitor
        val background = backgroundMonitor.isBackground
        var infoDownloader: LocationInfoDownloader = foregroundDownloader
        if (background && !remoteConfig.isEnabled) {
            // backgroundDownloader exists only when AppFeatures.backgroundDownloadEnabled;
            // without it the foreground downloader stays.
            infoDownloader = backgroundDownloader ?: foregroundDownloader

        }
        return infoDownloader
    }

    fun clearResolutionException() {
        resolutionException = null
    }

    fun setListener(listener: GeoLocationListener?) {
        this.listener = listener
    }

    companion object {
        /**
         * Enables output of some information to the log.
         */
        @JvmField
        var debugEnabled = false
        /**
         * Request location updates without minimal time and distance
         */
        @JvmField
        var fastUpdates = false
        /**
         * Use [fixedLatitude] and [fixedLongitude] instead of the monitored location
         */
        @JvmField
        var useFixedLocation = false
        /**
         * Latitude to be used instead of updated one. Is applied when [useFixedLocation] is true
         */
        @JvmField
        var fixedLatitude = 0.0
        /**
         * Longitude to be used instead of updated one. Is applied when [useFixedLocation] is true
         */
        @JvmField
        var fixedLongitude = 0.0

        /**
         * Compares latitude and longitude for exact equality; two nulls count as the same, one
         * null as different.
         */
        private fun isSameCoordinate(l1: Location?, l2: Location?): Boolean {
            return if (l1 != null && l2 != null) {
                l1.getLatitude() == l2.getLatitude() && l1.getLongitude() == l2.getLongitude()
            } else {
                l1 == null && l2 == null
            }
        }
    }
}
