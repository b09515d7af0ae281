/*
 * Loads its fields from the options when built and keeps later changes in memory until apply()
 * writes all three back. Coordinates that were never stored read as NaN.
 */
package yo.lib.model.location.geo;

import yo.lib.model.repository.Options;

/** The last geo location and the id of its place, kept in the options; apply() stores them. */
public class GeoLocationInfo {
    private double latitude;
    private double longitude;
    private String locationId;

    public GeoLocationInfo() {
        Options options = Options.getRead();
        latitude = parse(options.getString("geo.latitude"));
        longitude = parse(options.getString("geo.longitude"));
        locationId = options.getString("geo.locationId");
    }

    private static double parse(String value) {
        // Stored values come from String.valueOf, so parseDouble reads them back exactly; for
        // example, "55.75" gives 55.75.
        return value == null ? Double.NaN : Double.parseDouble(value);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void apply() {
        Options options = Options.getRead();
        // NaN is written as "NaN", which parseDouble reads back as NaN.
        options.setString("geo.latitude", String.valueOf(latitude));
        options.setString("geo.longitude", String.valueOf(longitude));
        // A null id is passed on as null, which SharedPreferences treats as removing the key.
        options.setString("geo.locationId", locationId);
    }
}
