/*
 * Schedules a daily check for the home location that compares the current temperature with the
 * forecast for the same clock time tomorrow, and shows a high-importance notification when the
 * rounded values differ by at least 7 degrees (1 with Flags.debug). start() subscribes to option
 * and location-manager changes, and enabling sets an AlarmManager alarm aimed at
 * TemperatureLeapCheckAlarmReceiver for a random moment between 13:00 and 15:00 home time. onAlarm
 * enqueues a WorkManager chain: a weather-update worker that needs the network, followed by a
 * notification worker. performCheck does the comparison, stores the check time under
 * "lastTemperatureLeapCheckGmt" and sets the next alarm. The fields enabled, homeId and
 * forcedCheck are shared by these paths, and forcedCheck lets a testing-only check skip the
 * time-of-day and once-a-day rules.
 */
package yo.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import rs.lib.Logger
import rs.lib.RsSystemContext
import rs.lib.android.app.AlarmUtil
import rs.lib.android.app.NotificationUtil
import rs.lib.core.Flags
import rs.lib.core.event.Event
import rs.lib.core.event.EventListener
import rs.lib.delta.DeltaEvent
import rs.lib.locale.Translator
import rs.lib.time.TimeUtil
import rs.lib.util.Check

import yo.activity.IntentFactory
import yo.app.R
import yo.host.Host
import yo.host.model.options.GeneralOptions
import yo.host.model.options.NotificationOptions
import yo.host.model.options.theme.NotificationTheme
import yo.host.worker.TemperatureLeapCheckWeatherUpdateWorker
import yo.host.worker.TemperatureLeapNotificationWorker
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.LocationManagerDelta
import yo.lib.model.location.weather.WeatherInterval
import yo.lib.model.repository.Options
import yo.lib.model.yodata.YoNumber
import yo.notification.temperature.CancelTemperatureLeapNotificationReceiver
import yo.notification.temperature.LeapNotification
import yo.notification.temperature.LeapNotificationBuilder
import yo.widget.util.RemoteViewsUtil

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The init block reads Host's model and RsSystemContext, so both must exist before this controller
 * is constructed.
 */
class TemperatureLeapNotificationController(private val myContext: Context) {
    /**
     * Holds the last applied value of NotificationOptions.isTemperatureLeapEnabled. It starts
     * false, so the first updateControllerState call acts only if the option is on.
     */
    private var enabled = false
    /**
     * A separate Location with its own name that normally points at ID_HOME.
     * onHomeLocationSelected repoints it to the selected location for one forced check, and
     * performCheck points it back.
     */
    val location: Location by lazy {
        val location = Location(locationManager, "temperatureNotification")
        location.id = Location.ID_HOME
        location
    }
    private val locationManager: LocationManager

    /**
     * When true, the once-a-day and 13:00–15:00 rules are bypassed and the next check is set one
     * hour after now.
     */
    private var debugMode = false

    /**
     * Snapshot of fixedHomeId taken in start. onLocationManagerChange reschedules only when this
     * goes from null to a value, so a later change of home does not reschedule here.
     */
    private var homeId: String? = null
    /**
     * Set only by onHomeLocationSelected. performCheck clears it 5 seconds after the check through
     * the handler.
     */
    private var forcedCheck = false
    private val handler: Handler

    init {
        val host = Host.geti()
        val model = host.model
        locationManager = model.locationManager
        handler = RsSystemContext.geti().handler
    }

    fun start() {
        Logger.log(TAG, "start")
        // Every options change re-runs updateControllerState, which returns at once unless the
        // enabled flag actually flips.
        Options.getRead().onChange.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                refreshState()
            }
        })
        homeId = locationManager.fixedHomeId
        locationManager.onChange.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                if (value != null) {
                    this@TemperatureLeapNotificationController.onLocationManagerChange(value)
                }
            }
        })
        // On a first run this stores the current time, so isCheckedToday is true and the first
        // alarm is pushed to the next day's 13:00–15:00 window.
        initLastCheckTime()
        updateControllerState()
    }

    private fun initLastCheckTime() {
        if (debugMode) {
            return
        }
        var value = GeneralOptions.getLong("lastTemperatureLeapCheckGmt", 0)
        if (value == 0L) {
            value = System.currentTimeMillis()
            GeneralOptions.setLong("lastTemperatureLeapCheckGmt", value)
        }
    }

    private fun refreshState() {
        updateControllerState()
    }

    private fun updateControllerState() {
        val enabled = NotificationOptions.isTemperatureLeapEnabled()
        // Example: the controller is enabled and an unrelated option changes, so both values are
        // true and nothing is rescheduled.
        if (this.enabled == enabled) return
        Logger.logFormat(TAG, "updateControllerState: enabled=%b", enabled)
        if (!enabled) {
            onControllerDisabled()
        } else {
            onControllerEnabled()
        }
    }

    private fun onControllerEnabled() {
        enabled = true
        // enabled stays true even without a home location. onLocationManagerChange schedules the
        // first check once a fixed home id appears.
        if (!isHomeLocationSet) {
            Logger.log(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun onControllerDisabled() {
        enabled = false
        cancelNotification()
        cancelAlarm()
        // Disabling removes all three things that could produce a notification: the one already
        // shown, the pending alarm and any queued work chain.
        WorkManager.getInstance(myContext).cancelUniqueWork(UNIQUE_WORK_ID)
    }

    private fun cancelAlarm() {
        val intent = createAlarmIntent(myContext)
        val am = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(intent)
    }

    private fun cancelNotification() {
        val notificationManager = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(TEMPERATURE_CHANGE_NOTIFICATION_ID)
    }

    fun onAlarm() {
        Logger.log(TAG, "onAlarm")
        // The one-second delay applies to the check worker, which still waits for a network
        // connection.
        enqueueCheck(1000)
    }

    fun onLocationManagerChange(event: Event) {
        if (!isHomeLocationSet) return
        // Assumes every change event is a DeltaEvent carrying a LocationManagerDelta; any other
        // event type fails the cast.
        val delta = (event as DeltaEvent<*>).delta as LocationManagerDelta
        if (!delta.home) return

        Logger.logInfo(TAG, "onLocationManagerChange: home changed")
        // Only the first transition from no home to a fixed home triggers scheduling, and only
        // while enabled.
        if (homeId == null && locationManager.fixedHomeId != null) {
            homeId = locationManager.fixedHomeId
            if (!enabled) return
            scheduleNextCheck()
        }
    }

    private fun createAlarmIntent(context: Context): PendingIntent {
        val i = Intent(context, TemperatureLeapCheckAlarmReceiver::class.java)
        i.setPackage(context.packageName)
        // The same request code and the same intent give the same PendingIntent, so cancelAlarm's
        // call matches the alarm set by scheduleNextCheck.
        return PendingIntent.getBroadcast(context, 41, i, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun onHomeLocationSelected() {
        // Outside Flags.testing, selecting a location never triggers a check.
        if (!Flags.testing) {
            return
        }
        val selectedId = locationManager.selectedId
        location.id = selectedId
        forcedCheck = true
        // The earlier chain is cancelled first because enqueueCheck uses KEEP, which would
        // otherwise drop this request while that chain is pending.
        WorkManager.getInstance(myContext).cancelUniqueWork(UNIQUE_WORK_ID)
        enqueueCheck(1000)
    }


    private fun enqueueCheck(delayMs: Long) {
        Logger.logFormat(TAG, "enqueue: after %d sec", delayMs / 1000)
        val workManager = WorkManager.getInstance(myContext)
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val data = Data.Builder()
                .putString("reason", "temperatureLeapCheck")
                .build()

        val checkRequest = OneTimeWorkRequest.Builder(TemperatureLeapCheckWeatherUpdateWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()

        val notificationRequest = OneTimeWorkRequest.Builder(TemperatureLeapNotificationWorker::class.java)
                .build()

        // Under KEEP, a new chain is ignored while one with this name is still unfinished. The
        // notification worker runs only after the check worker succeeds, and the check worker
        // retries with exponential backoff starting at 5 minutes.
        workManager.beginUniqueWork(UNIQUE_WORK_ID, ExistingWorkPolicy.KEEP, checkRequest)
                .then(notificationRequest)
                .enqueue()
    }

    /**
     * If the check is refused, or today's or tomorrow's temperature is missing, the day is still
     * recorded and the next alarm is set.
     */
    fun performCheck() {
        if (!isCheckAllowed) {
            skipCheckToday()
            return
        }
        val todayTemperature = todayTemperature
        if (todayTemperature == null) {
            skipCheckToday()
            return
        }
        val tomorrowTemperature = getTomorrowTemperature()
        if (tomorrowTemperature == null) {
            skipCheckToday()
            return
        }
        Logger.logInfo(TAG, "performTemperatureLeapCheck: today = $todayTemperature, tomorrow = $tomorrowTemperature")
        // Threshold in whole degrees, compared after rounding both values.
        var diff = 7
        if (Flags.debug) {
            diff = 1
        }

        // Example: today 12.4 rounds to 12 and tomorrow 19.5 rounds to 20, a change of 8, which is
        // at least 7, so a notification is shown.
        val isSignificantChange = isSignificantChange(todayTemperature.value, tomorrowTemperature.value, diff)
        if (!isSignificantChange) {
            // A forced check with no significant change still records today as checked.
            skipCheckToday()
            if (forcedCheck) {
                location.id = Location.ID_HOME
                // The location goes back to home at once, but forcedCheck stays true for 5 more
                // seconds, so checks in that window still bypass the rules.
                handler.postDelayed({ forcedCheck = false }, 5000)
            }
            return
        }
        val builder = LeapNotificationBuilder()
        builder.setTodayTemperature(todayTemperature.value)
        builder.setTomorrowTemperature(tomorrowTemperature.value)
        val locationName = homeLocationInfo.formatTitle()
        builder.setLocationName(locationName)
        showLeapNotification(builder.build())
        scheduleNotificationCancel()
        // After a forced check that notifies, no check time is stored, so that day's regular check
        // is still allowed.
        if (!forcedCheck) {
            skipCheckToday()
        }
        if (forcedCheck) {
            location.id = Location.ID_HOME
            handler.postDelayed({ forcedCheck = false }, 5000)
        }
    }

    private fun scheduleNotificationCancel() {
        val nowGmt = nowGmt
        val am = myContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(myContext, CancelTemperatureLeapNotificationReceiver::class.java)
        val operation = PendingIntent.getBroadcast(myContext, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // nowGmt values pass through localToGmt before use, so they are treated as home-local
        // time. Example: a notification at 14:20 on day D gets a cancel time of 01:00 on day D+1
        // in home time.
        val tomorrow = TimeUtil.startOfDay(nowGmt + MILLISECONDS_PER_DAY)
        val hoursLater = 1L
        val cancelTime = tomorrow + hoursLater * MILLISECONDS_PER_HOUR
        val cancelTimeUtc = TimeUtil.localToGmt(cancelTime, homeLocationInfo.timeZone)
        if (Flags.debug) {
            Logger.log(TAG, "scheduleNotificationCancel: after " + TimeUtil.formatDuration(cancelTimeUtc - System.currentTimeMillis()))
        }
        // An RTC alarm does not wake the device; it is delivered once the device is awake.
        am.set(AlarmManager.RTC, cancelTimeUtc, operation)
    }

    private fun skipCheckToday() {
        // Recording the time before scheduling makes isCheckedToday true, so nextCheckTimeGmt
        // picks tomorrow's window.
        GeneralOptions.setLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
        scheduleNextCheck()
    }

    fun scheduleNextCheck() {
        Logger.log(TAG, "scheduleNextCheck")
        val gmt = nextCheckTimeGmt

        val intent = createAlarmIntent(myContext)
        AlarmUtil.setAlarm(myContext, gmt, intent)
        if (Flags.debug) {
            GeneralOptions.setString("nextTemperatureLeapCheckDate", formatTime(gmt))
        }
    }

    private val nextCheckTimeGmt: Long
        private get() {
            val now = nowGmt
            val nowHour = TimeUtil.getHour(now)
            var millisecond: Long
            // Example: at 16:10 local, the hour is at least 15, so the alarm goes to tomorrow
            // between 13:00 and 15:00. At 10:00, with no check yet today, it falls in today's
            // window.
            millisecond = if ((!debugMode && isCheckedToday) || nowHour >= 15) {
                nowGmt + MILLISECONDS_PER_DAY
            } else {
                nowGmt
            }
            // the check runs at a random moment between 13:00 and 15:00
            millisecond = TimeUtil.startOfDay(millisecond)
            millisecond += 13 * MILLISECONDS_PER_HOUR
            millisecond += (Math.random() * 2 * MILLISECONDS_PER_HOUR).toLong()
            if (debugMode) {
                // Replaces the computed window time completely, ignoring the day chosen above.
                millisecond = now + MILLISECONDS_PER_HOUR
            }
            if (Flags.debug) {
                val checkTimeText = "now ${TimeUtil.formatDateTime(now)} check at ${TimeUtil.formatDateTime(millisecond)}"
                Logger.log(TAG, "getNextCheckTimeGmt: $checkTimeText")
            }
            // The local time is turned into a UTC instant in the home location's time zone for
            // AlarmManager.
            return TimeUtil.localToGmt(millisecond, homeLocationInfo.timeZone)
        }

    /**
     * Checked in order: forced checks pass at once, then the controller must be enabled, a home
     * must be set, the day must not already be checked and the hour must be 13 or 14. Each failure
     * returns false after its Check call, and the already-checked case also reports an exception.
     */
    val isCheckAllowed: Boolean
        get() {
            if (forcedCheck) {
                return true
            }
            Check.isTrue(enabled, "Controller disabled")
            if (!enabled) {
                return false
            }
            val isHomeLocationSet = isHomeLocationSet
            Check.isTrue(isHomeLocationSet, "Home location NOT set")
            if (!isHomeLocationSet) {
                return false
            }
            val isCheckedToday = isCheckedToday
            Check.isFalse(isCheckedToday, "Check already performed today")
            if (isCheckedToday) {
                Logger.reportException(IllegalStateException("Check already performed today"))
                return false
            }
            val silenceTime = isSilenceTime
            Check.isFalse(silenceTime, "Check NOT allowed during silence time")
            return !silenceTime
        }

    // checks are only allowed between 13:00 and 15:00
    private val isSilenceTime: Boolean
        private get() {
            if (forcedCheck) {
                return false
            }
            if (debugMode) {
                return false
            }
            val nowGmt = nowGmt
            val nowHour = TimeUtil.getHour(nowGmt)
            // Allowed hours are 13 and 14, so 15:00 itself is already silence.
            return nowHour >= 15 || nowHour < 13
        }

    private val isCheckedToday: Boolean
        private get() {
            if (debugMode) {
                return false
            }
            // With the default 0, the stored day is the epoch day, which never matches today, so
            // the check counts as not done.
            val lastCheckTimeGmt = GeneralOptions.getLong("lastTemperatureLeapCheckGmt", 0)
            val today = TimeUtil.now()
            return TimeUtil.getDay(lastCheckTimeGmt) == TimeUtil.getDay(today)
        }

    private fun formatTime(timestamp: Long): String {
        val time = TimeUtil.gmtToLocal(timestamp, homeLocationInfo.timeZone)
        val timeString = TimeUtil.formatDateTime(time)
        // Falls back to "??" when formatDateTime returns null; used only for the debug record of
        // the next check date.
        return timeString ?: "??"
    }

    private val nowGmt: Long
        /**
         * Despite the name, this is the home location's time, which callers treat as local time.
         */
        private get() = homeLocationInfo.time

    private val homeLocationInfo: LocationInfo
        get() {
            val locationId = locationManager.resolveHomeId()
            // The home location is resolved on every access, so a change of home affects the next
            // time calculation without restarting.
            return LocationInfoCollection.geti()[locationId]
        }

    private fun showLeapNotification(notification: LeapNotification) {
        Logger.log(TAG, "showLeapNotification: $notification")
        // The channel is created before every notification, with high importance.
        NotificationUtil.createChannel(myContext, TEMPERATURE_NOTIFICATION_CHANNEL_ID, Translator.translate("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH)
        val notificationManager = myContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(myContext, TEMPERATURE_NOTIFICATION_CHANNEL_ID)
        builder.setAutoCancel(true)
        builder.setChannelId(TEMPERATURE_NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(notification.smallIcon)
        val view = RemoteViews(myContext.packageName, R.layout.temperature_leap_notification)
        // A null theme id throws here, before anything is posted.
        val palette = NotificationTheme.fromId(NotificationOptions.getTheme()!!)
        palette.backgroundColor?.let { RemoteViewsUtil.setBackgroundColor(view, R.id.background, it) }
        view.setImageViewResource(R.id.icon, notification.icon)
        RemoteViewsUtil.setImageColor(view, R.id.icon, notification.iconColor)
        view.setTextViewText(R.id.top, notification.title)
        palette.topTextColor?.let { view.setTextColor(R.id.top, it) }

        val intent = IntentFactory.createLaunchIntent(myContext)
        intent.addCategory("temperature_leap_notification")
        // The extras give the launched activity the home location and tomorrow's time, formatted
        // as text.
        intent.putExtra("locationId", locationManager.resolveHomeId())
        intent.putExtra("time", TimeUtil.formatDateTime(nowGmt + MILLISECONDS_PER_DAY))
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code.
        val pendingIntent = PendingIntent.getActivity(myContext, 0x25, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        view.setTextViewText(R.id.bottom, notification.text)
        palette.bottomTextColor?.let { view.setTextColor(R.id.bottom, it) }
        builder.setContent(view)
        // The fixed id makes a new notification replace the previous one, and lets
        // cancelNotification remove it.
        notificationManager.notify(TEMPERATURE_CHANGE_NOTIFICATION_ID, builder.build())
        // analytics
        val bundle = Bundle()
        RsSystemContext.geti().analytics.logEvent("temperature_leap_notification", bundle)
    }

    private val todayTemperature: YoNumber?
        private get() {
            // "Today" means the current observed weather, not a daily mean. Null when there is no
            // current weather, or when its temperature is missing or NaN.
            val current = location.weather.current
            if (!current.have()) {
                return null
            }
            val temperature = current.weather.temperature
            if (temperature == null) {
                return null
            }
            return if (temperature.isNan()) {
                null
            } else temperature
        }

    /**
     * Uses the forecast interval covering exactly 24 hours after the current home-local time. Null
     * when that interval has no temperature, or a NaN one.
     */
    private fun getTomorrowTemperature(): YoNumber? {
        // Example: at 14:00 home time, this selects the forecast interval containing 14:00
        // tomorrow.
        val tomorrowTimeGmt = TimeUtil.localToGmt(nowGmt + MILLISECONDS_PER_DAY, homeLocationInfo.timeZone)
        val interval: WeatherInterval = location.weather.forecast.findForecastIntervalForGmt(tomorrowTimeGmt)
        return interval.weather.temperature?.takeUnless { it.isNan() }
    }

    private val isHomeLocationSet: Boolean
        /**
         * Only a fixed home id counts as set, while other members use resolveHomeId to read the
         * home data.
         */
        private get() = locationManager.fixedHomeId != null

    companion object {
        private const val TAG = "TemperatureLeapNotificationController"
        private const val UNIQUE_WORK_ID = "temperature_change_check"
        const val TEMPERATURE_CHANGE_NOTIFICATION_ID = 33
        private const val TEMPERATURE_NOTIFICATION_CHANNEL_ID = "temperature_notification"
        /**
         * Fixed day and hour lengths; day arithmetic does not adjust for daylight-saving shifts.
         */
        private const val MILLISECONDS_PER_DAY = 86400000L
        private const val MILLISECONDS_PER_HOUR = 3600000L

        /**
         * abs makes warming and cooling symmetric. Example: today -3.6 rounds to -4 and tomorrow
         * 3.4 rounds to 3, a change of 7, so the result is true with diff 7.
         */
        fun isSignificantChange(todayValue: Float, tomorrowValue: Float, diff: Int): Boolean {
            val todayC = todayValue.roundToInt()
            val tomorrowC = tomorrowValue.roundToInt()
            val change = abs(tomorrowC - todayC)
            return change >= diff
        }
    }
}
