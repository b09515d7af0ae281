/*
 * A float value with equality by value and a check for NaN.
 */
package yo.lib.model.yodata

data class YoNumber(val value: Float) {
    fun isNan() = value.isNaN()
}
