/*
 * Wraps the server's JSON object and reads fields on demand. optString gives empty strings for
 * absent fields, and toString() returns the JSON text for storage.
 */
package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;
import rs.lib.time.TimeUtil;

/** A place as the location-info server describes it: id, name, subtitle, coordinates and time zone. */
public class LocationInfo {
    private final JSONObject json;

    public LocationInfo(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON becomes an unchecked exception, so callers need not catch it.
            throw new IllegalArgumentException(e);
        }
    }

    public String getId() {
        return json.optString("id");
    }

    public String formatTitle() {
        return json.optString("name");
    }

    public String formatTitleWithSubtitle() {
        String subtitle = json.optString("subtitle");
        // For example, name "Paris" and subtitle "France" give "Paris, France"; with no subtitle,
        // only the name is returned.
        return subtitle.isEmpty() ? formatTitle() : formatTitle() + ", " + subtitle;
    }

    public String getTimeZone() {
        return json.optString("timeZone");
    }

    /** The current local time of the place. */
    public long getTime() {
        return TimeUtil.gmtToLocal(TimeUtil.now(), getTimeZone());
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
