/*
 * Schedules a one-time alarm at a wall-clock GMT time in milliseconds; the alarm wakes the device
 * to send the PendingIntent.
 */
package rs.lib.android.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

object AlarmUtil {
    fun setAlarm(context: Context, gmt: Long, operation: PendingIntent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.set(AlarmManager.RTC_WAKEUP, gmt, operation)
    }
}
