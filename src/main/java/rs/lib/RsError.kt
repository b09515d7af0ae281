/*
 * An exception that carries an id beside its message; tasks finish with one through errorFinish().
 */
package rs.lib

class RsError(val id: String, message: String) : Exception(message)
