/*
 * Logs a message at debug level under the fixed tag "debug", through Logger.
 */
package rs.lib

object DebugLog {
    fun log(message: String) = Logger.log("debug", message)
}
