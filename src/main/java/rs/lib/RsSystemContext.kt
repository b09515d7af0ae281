/*
 * Process-wide holder of analytics and a main-thread Handler; geti() throws until instance is
 * assigned, which Host's constructor does.
 */
package rs.lib

import android.os.Handler
import android.os.Looper
import rs.lib.analytics.Analytics

class RsSystemContext(val analytics: Analytics) {
    val handler = Handler(Looper.getMainLooper())

    companion object {
        lateinit var instance: RsSystemContext

        fun geti() = instance
    }
}
