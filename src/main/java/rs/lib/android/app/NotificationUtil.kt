/*
 * Registers a notification channel, which notifications need on Android 8.0 and later; on older
 * versions the call returns without doing anything.
 */
package rs.lib.android.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtil {
    fun createChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        // NotificationChannel exists only from API 26, so older systems must not reach the next
        // line.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
