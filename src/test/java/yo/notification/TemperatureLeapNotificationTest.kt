/*
 * Robolectric tests of the daily temperature-leap check. Each test uses homeAt to place the home
 * in a time zone where the current hour is a chosen value, then drives the controller in one of
 * three ways: through its alarm, through a direct check, or through the unique WorkManager chain.
 * It then asserts on the scheduled alarms, notification 33, the recorded check day and the work
 * states. setUp starts an HttpServer over the temporary folder, and tests write weather JSON into
 * its weather folder. homeAt must run first, because it sets the shared zone that local uses to
 * turn GMT into home-local time.
 */
package yo.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rs.lib.core.Flags
import rs.lib.time.TimeUtil
import yo.app
import yo.app.R
import yo.host.worker.TemperatureLeapCheckWeatherUpdateWorker
import yo.host.Host
import yo.host.model.options.GeneralOptions
import yo.host.model.options.NotificationOptions
import yo.initWorkManager
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.repository.Options
import yo.startStubServer

@RunWith(RobolectricTestRunner::class)
class TemperatureLeapNotificationTest {
    /**
     * JUnit 4 needs a public rule member, and the backing field of a Kotlin property is private,
     * so the annotation targets the getter.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    /**
     * These getters are evaluated on every access, so each read sees the current app services and
     * the current Host instance.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(notificationManager)
    private val controller get() = Host.geti().temperatureLeapNotificationController
    /**
     * Only GMT until homeAt overwrites it.
     */
    private var zone = "GMT"

    @Before
    fun setUp() {
        initWorkManager()
        server = startStubServer(folder.root.toPath())
    }

    @After
    fun tearDown() {
        server.stop(0)
        Flags.testing = false
    }

    /** Registers the home place in a time zone where it is now the given hour; not yet checked today. */
    private fun homeAt(hour: Int) {
        // The result is the zone offset, in -12..11, that makes the current GMT hour read as the
        // wanted one. Example: at GMT hour 20, asking for 10 gives floorMod(2, 24) - 12 = -10,
        // which becomes "GMT-10". The home-local date can differ from the GMT date.
        val offset = Math.floorMod(hour - TimeUtil.getHour(TimeUtil.now()) + 12, 24) - 12
        // The %+d format always prints the sign, so a zero offset gives "GMT+0".
        zone = "GMT%+d".format(offset)
        LocationInfoCollection.geti().put(LocationInfo("""{"id":"home","name":"Hometown","timeZone":"$zone"}"""))
        // Back-dating the last check by a day keeps a check today from being refused as already
        // done.
        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", TimeUtil.now() - DAY)
    }

    private fun weatherJson(today: Double?, tomorrow: Double?): String {
        val now = TimeUtil.now()
        // A null argument is written into the template as JSON null. With the home at 13:00, the
        // forecast spans 09:00 to 17:00 home time tomorrow.
        return """{"current":{"temperature":$today},"forecast":[{"start":${now + 20 * HOUR},"end":${now + 28 * HOUR},"temperature":$tomorrow}]}"""
    }

    private fun checkWith(today: Double?, tomorrow: Double?) {
        // Loads the weather straight into the controller's location, bypassing the server, before
        // the check runs.
        controller.location.weather.load(JSONObject(weatherJson(today, tomorrow)))
        controller.performCheck()
    }

    private fun local(gmt: Long) = TimeUtil.gmtToLocal(gmt, zone)

    /** The daily check alarm, in home-local time. */
    private fun checkAlarmLocal() = local(alarms.scheduledAlarms.single { it.type == AlarmManager.RTC_WAKEUP }.triggerAtTime)

    private fun assertInWindow(localTime: Long, daysAhead: Int) {
        // Hours 13..14 mean the time must fall between 13:00 and 14:59 home-local.
        assertTrue(TimeUtil.getHour(localTime) in 13..14)
        assertEquals(TimeUtil.getDay(local(TimeUtil.now())) + daysAhead, TimeUtil.getDay(localTime))
    }

    /**
     * Compares GMT days: the recorded check must fall on today's GMT date.
     */
    private fun assertDayRecorded() =
        assertEquals(TimeUtil.getDay(TimeUtil.now()), TimeUtil.getDay(GeneralOptions.getLong("lastTemperatureLeapCheckGmt", 0)))

    /**
     * Returns every request of the unique work; the tests expect two, the weather update and the
     * request chained after it.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("temperature_change_check").get()

    /**
     * WorkManager tags each request with its worker class name, which is how the weather request
     * is picked out.
     */
    private fun weatherWork() = work().single { TemperatureLeapCheckWeatherUpdateWorker::class.java.name in it.tags }

    /** Lets the first request of the unique work run; the chained one follows, then the main thread runs what they posted. */
    private fun runWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val id = weatherWork().id
        // The test driver runs the work only once both its delay and its constraints are marked as
        // met.
        driver.setInitialDelayMet(id)
        driver.setAllConstraintsMet(id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startSetsTheCheckAlarmInTheHomeWindowAndSwitchingOffCancelsAll() {
        // At 10:00 the 13–14 window is still ahead, so the alarm is expected today.
        homeAt(10)
        Options.getRead().setString("fixedHomeId", "home")
        Host.create(app) // a restart, with the home already fixed
        assertInWindow(checkAlarmLocal(), 0)

        // Enqueues the work chain, so switching the option off has two requests to cancel.
        controller.onAlarm()
        Options.getRead().setString(NotificationOptions.TEMPERATURE_LEAP, "false")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), work().map { it.state })
    }

    @Test
    fun aHomeFixedAfterStartSchedulesTheCheck() {
        homeAt(16)
        // No alarm is set while no home is fixed.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        Host.geti().model.locationManager.fixedHomeId = "home"
        // 15:00 has passed, so the check moves to tomorrow's window.
        assertInWindow(checkAlarmLocal(), 1)
    }

    @Test
    fun theAlarmLoadsTheHomeWeatherThenChecksAndAFailedLoadRetries() {
        homeAt(13)
        Host.geti().model.locationManager.fixedHomeId = "home"
        // The alarm's weather load fetches this file through the server.
        Files.writeString(folder.root.toPath().resolve("weather/home.json"), weatherJson(12.4, 19.5))
        // Only the check alarm exists here, so single finds it, and sending its PendingIntent acts
        // like the alarm firing.
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        runWork()
        assertNotNull(notifications.getNotification(33))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), work().map { it.state })

        // Without the file the load fails. The test then expects the request to be enqueued again
        // with one attempt counted.
        Files.delete(folder.root.toPath().resolve("weather/home.json"))
        controller.onAlarm()
        runWork()
        assertEquals(WorkInfo.State.ENQUEUED, weatherWork().state)
        assertEquals(1, weatherWork().runAttemptCount)
    }

    @Test
    fun aLeapOfSevenDegreesShowsTheNotificationAndASmallerOneDoesNot() {
        homeAt(13)
        Host.geti().model.locationManager.fixedHomeId = "home"
        // 19.5 - 12.4 = 7.1 degrees is enough, while the later 12.6 to 19.4 case, 6.8 degrees,
        // posts nothing.
        checkWith(12.4, 19.5)
        val notification = notifications.getNotification(33)
        val view = notification.contentView.apply(app, null)
        val top = view.findViewById<TextView>(R.id.top)
        assertEquals("Sudden warming", top.text.toString())
        // Opaque white, which is -1 as an Int.
        assertEquals(0xFFFFFFFF.toInt(), top.currentTextColor)
        assertTrue(view.findViewById<TextView>(R.id.bottom).text.startsWith("Hometown"))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("home", tap.getStringExtra("locationId"))
        assertNotNull(tap.getStringExtra("time"))
        // The Analytics stub writes each event to the "Analytics" log tag, so the event is found
        // there.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("temperature_leap_notification") })
        assertDayRecorded()
        assertInWindow(checkAlarmLocal(), 1)

        // Removed at 01:00 tomorrow, home-local time.
        val cancel = alarms.scheduledAlarms.single { it.type == AlarmManager.RTC }
        // The cancel alarm uses RTC, which tells it apart from the RTC_WAKEUP check alarm.
        assertEquals(TimeUtil.startOfDay(local(TimeUtil.now()) + DAY) + HOUR, local(cancel.triggerAtTime))
        cancel.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(33))

        // Back-dated again so the second check on the same day is not refused.
        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", TimeUtil.now() - DAY)
        checkWith(19.5, 12.4)
        assertEquals("Sudden cooling", notifications.getNotification(33).contentView.apply(app, null).findViewById<TextView>(R.id.top).text.toString())

        // Clearing first means the assertNull below proves this check posted nothing.
        notificationManager.cancelAll()
        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", TimeUtil.now() - DAY)
        checkWith(12.6, 19.4)
        assertNull(notifications.getNotification(33))
        assertDayRecorded()
        assertInWindow(checkAlarmLocal(), 1)
    }

    @Test
    fun outsideTheWindowOrOnACheckedDayTheCheckIsRefused() {
        // 16:00 is past the window, so the check is refused, yet the day is still recorded and
        // tomorrow's alarm is set.
        homeAt(16)
        Host.geti().model.locationManager.fixedHomeId = "home"
        checkWith(12.4, 19.5)
        assertNull(notifications.getNotification(33))
        assertDayRecorded()
        assertInWindow(checkAlarmLocal(), 1)

        homeAt(13)
        // Inside the window, but already checked today.
        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", TimeUtil.now())
        checkWith(12.4, 19.5)
        assertNull(notifications.getNotification(33))
    }

    @Test
    fun aMissingTemperatureRecordsTheDayAndSchedulesTheNextCheck() {
        homeAt(13)
        Host.geti().model.locationManager.fixedHomeId = "home"
        // Tomorrow's temperature becomes JSON null.
        checkWith(12.4, null)
        assertNull(notifications.getNotification(33))
        assertDayRecorded()
        assertInWindow(checkAlarmLocal(), 1)

        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", TimeUtil.now() - DAY)
        // Now it is today's temperature that is missing.
        checkWith(null, 19.5)
        assertDayRecorded()
    }

    @Test
    fun aSelectedLocationGetsAForcedCheckWhenTesting() {
        // tearDown resets this flag.
        Flags.testing = true
        homeAt(16)
        val lastCheck = TimeUtil.now()
        // The check is already recorded today and 16:00 is outside the window, so only the forced
        // path can post a notification.
        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", lastCheck)
        Host.geti().model.locationManager.fixedHomeId = "home"
        Host.geti().model.locationManager.selectedId = "paris"
        // The forced check reads the selected location's weather, so the file is written under its
        // id.
        Files.writeString(folder.root.toPath().resolve("weather/paris.json"), weatherJson(19.5, 12.4))
        controller.onHomeLocationSelected()
        runWork()
        assertNotNull(notifications.getNotification(33))
        // The forced check must leave the recorded check time untouched.
        assertEquals(lastCheck, GeneralOptions.getLong("lastTemperatureLeapCheckGmt", 0))
        // Afterwards the controller is expected to be back on the home location.
        assertEquals(Location.ID_HOME, controller.location.id)
    }

    companion object {
        /**
         * Milliseconds.
         */
        private const val HOUR = 3600000L
        private const val DAY = 24 * HOUR
    }
}
