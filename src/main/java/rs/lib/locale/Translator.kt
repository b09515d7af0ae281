/*
 * The single lookup point for user-facing strings; callers pass English text.
 */
package rs.lib.locale

/** The app ships English only, so the text is its own translation. */
object Translator {
    fun translate(text: String) = text
}
