/*
 * Collects today's and tomorrow's temperatures and a place name, then builds a warming or a
 * cooling notification, depending on which way the temperature goes.
 */
package yo.notification.temperature

import kotlin.math.roundToInt
import rs.lib.locale.Translator
import yo.app.R

class LeapNotificationBuilder {
    private var today = 0f
    private var tomorrow = 0f
    private var locationName = ""

    fun setTodayTemperature(value: Float) {
        today = value
    }

    fun setTomorrowTemperature(value: Float) {
        tomorrow = value
    }

    fun setLocationName(name: String) {
        locationName = name
    }

    fun build(): LeapNotification {
        // Equal temperatures count as cooling.
        val warming = tomorrow > today
        val title = Translator.translate(if (warming) "Sudden warming" else "Sudden cooling")
        // For example, today 4.6 and tomorrow 12.4 give "Paris: tomorrow 12°, today 5°", each
        // rounded to the nearest degree.
        val text = "$locationName: ${Translator.translate("tomorrow")} ${tomorrow.roundToInt()}°, ${Translator.translate("today")} ${today.roundToInt()}°"
        return if (warming) {
            LeapNotification(R.drawable.ic_notification, R.drawable.ic_warming, 0xFFFF7043.toInt(), title, text)
        } else {
            LeapNotification(R.drawable.ic_notification, R.drawable.ic_cooling, 0xFF42A5F5.toInt(), title, text)
        }
    }
}
