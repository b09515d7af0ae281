/*
 * Runs on a WorkManager background thread. The request blocks, and the parsed JSON is posted to
 * the main thread, so the weather model is changed there.
 */
package yo.host.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.URL
import org.json.JSONObject
import rs.lib.Logger
import rs.lib.RsSystemContext
import yo.host.Host

/** Loads current weather and forecast of the controller's location from the weather server. */
class TemperatureLeapCheckWeatherUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val location = Host.geti().temperatureLeapNotificationController.location
        val json = try {
            JSONObject(URL("${Host.geti().serverUrl}weather?id=${location.resolvedId}").readText())
        } catch (e: IOException) {
            Logger.reportException(e)
            // An unreachable server makes WorkManager run the work again later instead of failing
            // it.
            return Result.retry()
        }
        RsSystemContext.geti().handler.post { location.weather.load(json) }
        return Result.success()
    }
}
