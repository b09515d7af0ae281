/*
 * A single instance, set by Host at start, reads and writes string options. Writing a value equal
 * to the stored one does nothing and fires no event. A real write reaches the disk asynchronously,
 * but getString sees it at once.
 */
package yo.lib.model.repository

import android.content.Context
import rs.lib.core.event.Event
import rs.lib.signal.Signal

/** The app's options, kept as strings in SharedPreferences; onChange is dispatched when one changes. */
class Options(context: Context) {
    val onChange = Signal<Event>()
    private val preferences = context.getSharedPreferences("options", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String?) {
        if (value == getString(key)) return
        preferences.edit().putString(key, value).apply()
        onChange.dispatch(null)
    }

    companion object {
        lateinit var instance: Options

        @JvmStatic
        fun getRead() = instance
    }
}
