/*
 * The Application class: it builds the Host when the process starts and gives WorkManager a
 * default configuration when WorkManager asks for one.
 */
package yo.host

import android.app.Application
import androidx.work.Configuration

class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Host.create(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
