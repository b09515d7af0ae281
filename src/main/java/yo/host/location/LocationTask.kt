/*
 * Registers itself with the monitor on start and waits for onUpdate. The first answer is kept and
 * later ones are ignored. Finishing happens in a posted step, so the callback runs on the main
 * thread after the task has left the monitor's list.
 */
package yo.host.location

import android.location.Location
import rs.lib.RsError
import rs.lib.RsSystemContext
import rs.lib.base.task.Task
import yo.lib.model.location.LocationInfo

/**
 * Asks the monitor once for the location and its LocationInfo; finishes with them, or with the
 * monitor's error.
 */
class LocationTask(private val monitor: AbstractGeoLocationMonitor) : Task() {
    var location: Location? = null
        private set
    var locationInfo: LocationInfo? = null
        private set
    private var answered = false

    override fun doStart() {
        monitor.addRequestTask(this)
    }

    fun onUpdate(location: Location?, locationInfo: LocationInfo?, error: RsError?) {
        // Guards against a second answer that arrives before the posted step has removed the task.
        if (answered) return
        answered = true
        this.location = location
        this.locationInfo = locationInfo
        // The monitor is still walking its task list, so the task leaves it afterwards.
        RsSystemContext.geti().handler.post {
            monitor.removeRequestTask(this)
            if (error != null) errorFinish(error) else done()
        }
    }
}
