/*
 * Parses the weather server's JSON into a current reading and a list of forecast intervals. load()
 * replaces both as a whole, and a lookup by GMT time falls back to an empty reading.
 */
package yo.lib.model.location.weather

import org.json.JSONArray
import org.json.JSONObject
import yo.lib.model.yodata.YoNumber

/** Current weather and forecast of a place, as the weather server sends them (times in GMT ms). */
class LocationWeather {
    val current = CurrentWeather()
    val forecast = ForecastWeather()

    fun load(json: JSONObject) {
        current.weather = Weather.fromJson(json.getJSONObject("current"))
        forecast.load(json.getJSONArray("forecast"))
    }
}

class Weather(val temperature: YoNumber?) {
    companion object {
        /**
         * optDouble gives NaN for a missing temperature, so fromJson always passes a YoNumber and
         * a missing value shows as isNan().
         */
        fun fromJson(json: JSONObject) = Weather(YoNumber(json.optDouble("temperature").toFloat()))
    }
}

/**
 * start is inclusive and end exclusive in the forecast lookup: for intervals 0–10 and 10–20, time
 * 10 falls in the second.
 */
class WeatherInterval(val start: Long, val end: Long, val weather: Weather)

class CurrentWeather {
    var weather: Weather = Weather(null)

    /**
     * The initial Weather(null) gives false; any loaded reading gives true, NaN or not.
     */
    fun have() = weather.temperature != null
}

class ForecastWeather {
    private var intervals = listOf<WeatherInterval>()

    fun load(json: JSONArray) {
        intervals = (0 until json.length()).map {
            val item = json.getJSONObject(it)
            WeatherInterval(item.getLong("start"), item.getLong("end"), Weather.fromJson(item))
        }
    }

    /** The interval that holds the time, or an empty one when the forecast doesn't reach it. */
    fun findForecastIntervalForGmt(gmt: Long) =
        intervals.firstOrNull { gmt >= it.start && gmt < it.end } ?: WeatherInterval(gmt, gmt, Weather(null))
}
