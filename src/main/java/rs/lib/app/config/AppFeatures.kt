/*
 * A global switch for background downloads, on by default, that tests turn off and then restore.
 */
package rs.lib.app.config

object AppFeatures {
    var backgroundDownloadEnabled = true
}
