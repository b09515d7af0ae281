/*
 * Shared test helpers: a stub HTTP server on the port of the app's server URL, a synchronous
 * WorkManager, and ways to run Robolectric's paused main looper while other threads post to it.
 */
package yo

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import yo.host.App
import yo.host.Host

val app: App
    get() = RuntimeEnvironment.getApplication() as App

/** The stub server on the port of the app's server setting, with the places of stubs/data. */
fun startStubServer(data: Path): HttpServer {
    // Files.copy throws if places.tsv already exists, so each call needs a fresh folder.
    Files.copy(Paths.get("stubs/data/places.tsv"), data.resolve("places.tsv"))
    Files.createDirectories(data.resolve("weather"))
    // The port comes from the app's setting, so the app's own requests reach the stub unchanged.
    return StubServer.start(URL(Host.geti().serverUrl).port, data)
}

/** A WorkManager that runs work at once on the calling thread, once the test driver lets it. */
fun initWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Runs the main looper until the condition holds: downloads answer there from other threads. */
fun idleUntil(condition: () -> Boolean) {
    // 300 rounds with 10 ms sleeps bound the wait at about three seconds plus the looper's work.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

/** Gives other threads time to post, then runs what they posted. */
fun settle() {
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
}
