/*
 * The icons, icon colour and text that a temperature-leap notification is shown with.
 */
package yo.notification.temperature

data class LeapNotification(val smallIcon: Int, val icon: Int, val iconColor: Int, val title: String, val text: String)
