/*
 * Base for tasks that ask the platform for a single location reading.
 */
package yo.host.location

import android.location.Location
import rs.lib.base.task.Task

/** A one-shot location request; location holds the fix when it finishes, null when none was had. */
abstract class AndroidLocationRequestTask : Task() {
    var location: Location? = null
}
