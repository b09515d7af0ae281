// Stand-in for the analytics service, which is not rebuilt here: each event goes to the log.
package rs.lib.analytics

import android.os.Bundle
import android.util.Log

class Analytics {
    fun logEvent(name: String, params: Bundle) {
        Log.i("Analytics", "$name $params")
    }
}
