/*
 * Builds an intent that starts this package's launcher activity; FLAG_ACTIVITY_NEW_TASK lets a
 * non-activity context, such as a receiver, start it.
 */
package yo.activity

import android.content.Context
import android.content.Intent

object IntentFactory {
    /** Opens the app as its launcher icon does. */
    fun createLaunchIntent(context: Context): Intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
