/*
 * Writes messages to the Android log: debug level by default, info on request, and exceptions with
 * their stack trace at error level.
 */
package rs.lib

import android.util.Log

object Logger {
    private const val TAG = "yo"

    fun log(message: String) = log(TAG, message)

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    /**
     * String.format here uses the default locale of the device.
     */
    fun logFormat(tag: String, format: String, vararg args: Any?) = log(tag, String.format(format, *args))

    fun reportException(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}
