/*
 * Does no work on its own thread and reports success at once. The check is queued on the main
 * looper behind anything posted before it, such as the loaded weather.
 */
package yo.host.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.lib.RsSystemContext
import yo.host.Host

/** Runs the check on the main thread, after the weather that the update worker posted there. */
class TemperatureLeapNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val controller = Host.geti().temperatureLeapNotificationController
        RsSystemContext.geti().handler.post { controller.performCheck() }
        return Result.success()
    }
}
