/*
 * A single shared instance that stores each LocationInfo as JSON under the options key
 * "locationInfo." plus its place id. A later put with the same id replaces the earlier one, and
 * get() gives null for an unknown id.
 */
package yo.lib.model.location;

import yo.lib.model.repository.Options;

/** The known LocationInfo of each place id, kept in the options. */
public class LocationInfoCollection {
    private static final LocationInfoCollection instance = new LocationInfoCollection();

    public static LocationInfoCollection geti() {
        return instance;
    }

    public LocationInfo get(String id) {
        String json = Options.getRead().getString("locationInfo." + id);
        return json == null ? null : new LocationInfo(json);
    }

    public void put(LocationInfo info) {
        Options.getRead().setString("locationInfo." + info.getId(), info.toString());
    }
}
