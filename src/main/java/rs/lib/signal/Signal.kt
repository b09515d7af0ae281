/*
 * Calls its listeners with the same value, in the order they were added.
 */
package rs.lib.signal

import rs.lib.core.event.EventListener

class Signal<T> {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        listeners.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun dispatch(value: T?) {
        // Iterating a copy lets a listener add or remove listeners while a dispatch is running.
        for (listener in listeners.toList()) listener.onEvent(value)
    }
}
