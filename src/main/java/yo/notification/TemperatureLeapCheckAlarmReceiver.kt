/*
 * Forwards a delivered alarm broadcast to the temperature-leap controller held by Host; the intent
 * itself is not read.
 */
package yo.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import yo.host.Host

class TemperatureLeapCheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Host.geti().temperatureLeapNotificationController.onAlarm()
    }
}
