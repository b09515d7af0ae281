/*
 * Assertion helpers that only log under the tag "Check" when an expectation fails; they never
 * throw.
 */
package rs.lib.util

import rs.lib.Logger

/** Reports a failed expectation to the log; the caller decides what follows. */
object Check {
    fun isTrue(value: Boolean, message: String) {
        if (!value) Logger.log("Check", message)
    }

    fun isFalse(value: Boolean, message: String) = isTrue(!value, message)
}
