/*
 * A fixed table of two themes, looked up by id.
 */
package yo.host.model.options.theme

/** Colours of the app's notifications; null leaves the system's colour. */
class NotificationTheme(val id: String, val backgroundColor: Int?, val topTextColor: Int?, val bottomTextColor: Int?) {
    companion object {
        private val themes = listOf(
                NotificationTheme("system", null, null, null),
                NotificationTheme("dark", 0xFF263238.toInt(), 0xFFFFFFFF.toInt(), 0xFFB0BEC5.toInt()))

        /**
         * first() throws NoSuchElementException for an id that matches neither theme.
         */
        fun fromId(id: String) = themes.first { it.id == id }
    }
}
