/*
 * A typed event value, and the listener interface that Signal calls.
 */
package rs.lib.core.event

open class Event(val type: String)

interface EventListener<T> {
    fun onEvent(value: T?)
}
