/*
 * Only the latest download counts. pendingLocation marks it, and a newer download or cancel()
 * replaces the mark. The main-thread step drops any result whose location is no longer pending. A
 * result goes into LocationInfoCollection, and so into the options, before the geo location
 * monitor hears of it. A failed request only logs and clears the mark.
 */
package yo.host.location

import android.content.Context
import android.location.Location
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread
import rs.lib.Logger
import rs.lib.RsSystemContext
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

/**
 * Downloads the LocationInfo of a location from the location-info server off the main thread,
 * then on the main thread registers it and reports it to the geo location monitor.
 */
abstract class LocationInfoDownloader {
    var pendingLocation: Location? = null
        private set
    val isRunning: Boolean
        get() = pendingLocation != null

    fun download(location: Location?, force: Boolean) {
        val pending = location!!
        pendingLocation = pending
        val url = "${Host.geti().serverUrl}location?lat=${pending.latitude}&lon=${pending.longitude}"
        val handler = RsSystemContext.geti().handler
        // A daemon thread doesn't keep the JVM alive; the blocking read runs there, away from the
        // main thread.
        thread(isDaemon = true) {
            val json = try {
                // readText reads the whole response body as UTF-8.
                URL(url).readText()
            } catch (e: IOException) {
                Logger.reportException(e)
                null
            }
            handler.post {
                // A cancel or a newer download leaves this result unused.
                if (pendingLocation !== pending) return@post
                // Cleared before parsing, so isRunning is already false when the monitor is told;
                // a body that isn't JSON makes LocationInfo throw IllegalArgumentException here,
                // on the main thread.
                pendingLocation = null
                if (json == null) return@post
                val info = LocationInfo(json)
                LocationInfoCollection.geti().put(info)
                Host.geti().geoLocationMonitor.onLocationInfoKnown(pending.latitude, pending.longitude, info)
            }
        }
    }

    fun cancel() {
        // Only clears the mark; the request keeps running, but its result is then discarded.
        pendingLocation = null
    }

    fun dispose() = cancel()
}

class ForegroundLocationInfoDownloader(context: Context) : LocationInfoDownloader() {
    /** Set from the remote config before each download. */
    var enabled = false
}

class BackgroundLocationInfoDownloader : LocationInfoDownloader()
