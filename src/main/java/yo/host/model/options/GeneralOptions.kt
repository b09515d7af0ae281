/*
 * Reads and writes long-valued options stored as decimal strings; an absent key gives the default.
 */
package yo.host.model.options

import yo.lib.model.repository.Options

object GeneralOptions {
    fun getLong(key: String, defaultValue: Long) = Options.getRead().getString(key)?.toLong() ?: defaultValue

    fun setLong(key: String, value: Long) = setString(key, value.toString())

    fun setString(key: String, value: String) = Options.getRead().setString(key, value)
}
