/*
 * Removes the temperature-leap notification when its broadcast arrives, using the controller's
 * notification id and no tag. The intent's content is not read, and cancelling a notification that
 * isn't shown does nothing.
 */
package yo.notification.temperature

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import yo.notification.TemperatureLeapNotificationController

class CancelTemperatureLeapNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(TemperatureLeapNotificationController.TEMPERATURE_CHANGE_NOTIFICATION_ID)
    }
}
