/*
 * Tells which part of the location manager changed; home is the only part it names.
 */
package yo.lib.model.location

class LocationManagerDelta(val home: Boolean)
