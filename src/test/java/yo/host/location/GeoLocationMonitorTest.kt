/*
 * Drives the app's geo location monitor through Robolectric's shadow LocationManager against the
 * stub server. The tests check the place ids the monitor stores, the update listeners it
 * registers, the errors it reports and which readings it keeps. Each test starts a fresh stub
 * server in a temp folder and grants fine location. Fix times come from a clock field that move()
 * advances.
 */
package yo.host.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import rs.lib.app.config.AppFeatures
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import yo.app
import yo.host.Host
import yo.idleUntil
import yo.lib.model.location.geo.GeoLocationInfo
import yo.settle
import yo.startStubServer

@RunWith(RobolectricTestRunner::class)
class GeoLocationMonitorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    private lateinit var monitor: PureAndroidGeoLocationMonitor
    private lateinit var locations: ShadowLocationManager
    /**
     * Read through Host each time, because it is the model's live object that the monitor's
     * results land in.
     */
    private val geoInfo get() = Host.geti().model.locationManager.geoLocationInfo
    private var time = 1_000_000_000_000L

    @Before
    fun setUp() {
        server = startStubServer(folder.root.toPath())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The monitor Host built at app start, the same one the downloader reports to.
        monitor = Host.geti().geoLocationMonitor
    }

    @After
    fun tearDown() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0)
    }

    private fun fix(provider: String, latitude: Double, longitude: Double, accuracy: Float = 20f, at: Long = time) =
        Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            this.time = at
            // Both clocks are set so that age comparisons agree whichever clock is read; at is in
            // ms, elapsedRealtimeNanos in ns.
            elapsedRealtimeNanos = at * 1_000_000
        }

    /** Moves on six minutes (past the updates' minimum time) and reports a fix through the platform's location updates. */
    private fun move(latitude: Double, longitude: Double) {
        time += 360_000
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, longitude))
    }

    private fun listeners() = locations.locationUpdateListeners.size

    @Test
    fun monitoringTakesTheLastKnownFixThenFollowsUpdatesUntilReleased() {
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12))
        monitor.requestMonitoring()
        // The last known network fix is used without waiting for an update, and the stub resolves
        // 51.5, -0.12 to london.
        idleUntil { geoInfo.locationId == "london" }
        assertEquals(1, listeners())

        move(48.86, 2.35)
        idleUntil { geoInfo.locationId == "paris" }

        monitor.releaseMonitoring()
        assertEquals(0, listeners())
        // Releases must balance requests; one release more than was requested throws.
        assertThrows(IllegalStateException::class.java) { monitor.releaseMonitoring() }
    }

    @Test
    fun aFarFixStoresItsPlaceAndANearOneDownloadsNothing() {
        // Counts onLastGeoLocationChange dispatches, each one meaning a new place was stored.
        var changes = 0
        monitor.onLastGeoLocationChange.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                changes++
            }
        })
        monitor.requestMonitoring()
        move(55.75, 37.61)
        idleUntil { changes == 1 }
        assertEquals("moscow", geoInfo.locationId)
        assertEquals(55.75, geoInfo.latitude, 0.0)
        assertEquals(listOf("moscow"), monitor.visitedLocationIds)
        // Kept across a restart: a new GeoLocationInfo reads what was stored.
        assertEquals("moscow", GeoLocationInfo().locationId)
        assertEquals(37.61, GeoLocationInfo().longitude, 0.0)

        // Roughly half a kilometre from the stored fix: the test expects no event and unchanged
        // stored coordinates.
        move(55.754, 37.614)
        // Gives any stray download time to answer before the counts are checked.
        settle()
        assertEquals(1, changes)
        assertEquals(55.75, geoInfo.latitude, 0.0)
    }

    @Test
    fun aSecondFarFixDuringADownloadReplacesIt() {
        monitor.requestMonitoring()
        move(35.68, 139.65)
        // This second far fix arrives while the first one's download is pending; only its place,
        // sydney, may end up stored or visited.
        move(-33.87, 151.21)
        idleUntil { geoInfo.locationId != null }
        // idleUntil waits for a first place id, then settle lets a late answer for the first fix
        // arrive, so an overwrite would show.
        settle()
        assertEquals("sydney", geoInfo.locationId)
        assertEquals(listOf("sydney"), monitor.visitedLocationIds)
    }

    @Test
    fun requestTasksGetTheLocationAndItsInfo() {
        // The only location is a passive last known fix; both tasks must get it together with its
        // place.
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 40.7, -74.0))
        val first = LocationTask(monitor)
        val second = LocationTask(monitor)
        first.start()
        // Two waiting tasks check that every task gets the answer, not only the first one
        // registered.
        second.start()
        idleUntil { first.isFinished && second.isFinished }
        for (task in listOf(first, second)) {
            assertEquals(40.7, task.location!!.latitude, 0.0)
            assertEquals("new-york", task.locationInfo!!.id)
            assertNull(task.error)
        }
        // With no task and no request left, the updates stop.
        assertEquals(0, listeners())
    }

    @Test
    fun withoutPermissionATaskGetsAnError() {
        // Without fine location the task must end with an error, no place is stored and no updates
        // are registered.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12))
        val task = LocationTask(monitor)
        task.start()
        idleUntil { task.isFinished }
        assertNotNull(task.error)
        assertNull(task.location)
        assertNull(geoInfo.locationId)
        assertEquals(0, listeners())
    }

    @Test
    fun highAccuracyAddsGpsToTheOneShotAndRenewsTheUpdates() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.86, 2.35, 5f))
        monitor.requestHighAccuracy()
        // High accuracy is held before monitoring starts, so the monitoring registers a gps
        // request as well.
        monitor.requestMonitoring()
        idleUntil { geoInfo.locationId == "paris" }
        // Exactly one gps request while high accuracy is held.
        val fine = locations.getLocationRequests(LocationManager.GPS_PROVIDER).single()

        monitor.releaseHighAccuracy()
        // Releasing high accuracy replaces the gps request with a new one and keeps a single
        // listener.
        assertNotSame(fine, locations.getLocationRequests(LocationManager.GPS_PROVIDER).single())
        assertEquals(1, listeners())
        assertThrows(IllegalStateException::class.java) { monitor.releaseHighAccuracy() }
    }

    @Test
    fun goingToTheForegroundForcesTheDownloadThatFailedInTheBackground() {
        // No activity has started yet, so the app counts as in the background.
        assertTrue(Host.geti().backgroundMonitor.isBackground)
        // With the server down, the background download fails and stores nothing.
        server.stop(0)
        monitor.requestMonitoring()
        move(51.5, -0.12)
        settle()
        assertNull(geoInfo.locationId)

        // A fresh folder, because the old one already holds the copied data.
        server = startStubServer(folder.newFolder().toPath())
        // Starting an activity moves BackgroundMonitor to the foreground, which the test expects
        // to retry the failed download.
        Robolectric.buildActivity(Activity::class.java).create().start()
        assertFalse(Host.geti().backgroundMonitor.isBackground)
        idleUntil { geoInfo.locationId == "london" }
    }

    @Test
    fun withoutTheBackgroundDownloaderTheForegroundOneDownloadsInTheBackground() {
        // Switched off only around building a second monitor on the same LocationManager, and
        // restored even if construction throws.
        AppFeatures.backgroundDownloadEnabled = false
        try {
            monitor = PureAndroidGeoLocationMonitor(Host.geti().model.locationManager, app)
        } finally {
            AppFeatures.backgroundDownloadEnabled = true
        }
        // The test expects a download while in the background even without a background
        // downloader.
        monitor.requestMonitoring()
        move(51.5, -0.12)
        idleUntil { geoInfo.locationId == "london" }
    }

    @Test
    fun worseReadingsThanTheLastFixAreDropped() {
        val gps = fix(LocationManager.GPS_PROVIDER, 51.5, -0.12, 5f)
        val network = LocationManager.NETWORK_PROVIDER
        // much less accurate, one minute newer
        assertFalse(monitor.isBetterLocation(fix(network, 51.5, -0.12, 450f, time + 60_000), gps))
        // more than ten minutes older
        assertFalse(monitor.isBetterLocation(fix(network, 51.5, -0.12, 5f, time - 660_000), gps))
        // more than ten minutes newer, however inaccurate
        assertTrue(monitor.isBetterLocation(fix(network, 51.5, -0.12, 450f, time + 660_000), gps))
        // accuracy beyond 500 m is unknown: newer wins
        assertTrue(monitor.isBetterLocation(fix(network, 51.5, -0.12, 900f, time + 60_000), gps))
        // older but more accurate
        assertTrue(monitor.isBetterLocation(fix(network, 51.5, -0.12, 3f, time - 60_000), gps))
    }

    @Test
    fun disposeStopsMonitoringAndDropsARunningDownload() {
        monitor.requestMonitoring()
        move(51.5, -0.12)
        // dispose() arrives while the far fix's download is running, and its later answer must be
        // dropped.
        monitor.dispose()
        assertEquals(0, listeners())
        // Lets the dropped download answer; no place may be stored.
        settle()
        assertNull(geoInfo.locationId)
    }
}
