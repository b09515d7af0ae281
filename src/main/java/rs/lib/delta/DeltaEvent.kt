/*
 * A "change" event carrying a delta that says what changed.
 */
package rs.lib.delta

import rs.lib.core.event.Event

class DeltaEvent<T>(val delta: T) : Event("change")
