/*
 * Counts started activities through the application's lifecycle callbacks, which are registered as
 * soon as the monitor is built. It dispatches a null value on each switch between no started
 * activity and some. Listeners read isBackground to learn the new state. Activities that are
 * created, resumed, paused or destroyed don't change the count.
 */
package yo.host

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rs.lib.core.event.Event
import rs.lib.signal.Signal

/** The app is in the background while none of its activities is started; stateEvent tells each change. */
class BackgroundMonitor(app: Application) : Application.ActivityLifecycleCallbacks {
    val stateEvent = Signal<Event>()
    private var startedCount = 0
    val isBackground: Boolean
        get() = startedCount == 0

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: only the step from 0 to 1 dispatches, and the count already reads 1 when
        // listeners run.
        if (startedCount++ == 0) stateEvent.dispatch(null)
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement: dispatches once the last started activity stops, when the count reads 0.
        if (--startedCount == 0) stateEvent.dispatch(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
