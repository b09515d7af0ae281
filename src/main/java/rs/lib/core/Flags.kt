/*
 * Global mutable switches for testing and debug modes, both off by default.
 */
package rs.lib.core

object Flags {
    var testing = false
    var debug = false
}
