/*
 * Boots the app under Robolectric from its manifest and checks that Host built its parts and
 * started the temperature-leap controller.
 */
package yo

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.host.App
import yo.host.Host
import yo.host.location.PureAndroidGeoLocationMonitor
import yo.host.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appBootsFromTheManifestWithItsParts() {
        // Robolectric builds the Application class named in the manifest, so App.onCreate has
        // already created Host.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(Host.geti().geoLocationMonitor is PureAndroidGeoLocationMonitor)
        // start() has run: the first start records the day, so the first check comes tomorrow.
        assertTrue(GeneralOptions.getLong("lastTemperatureLeapCheckGmt", 0) > 0)
    }
}
