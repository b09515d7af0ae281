/*
 * Reads notification settings from the options by key. The temperature-leap switch counts any
 * stored value other than "false" as on, and the theme falls back to "dark".
 */
package yo.host.model.options;

import yo.lib.model.repository.Options;

public class NotificationOptions {
    public static final String TEMPERATURE_LEAP = "notification.temperatureLeap";
    public static final String THEME = "notification.theme";

    /** On unless switched off. */
    public static boolean isTemperatureLeapEnabled() {
        return !"false".equals(Options.getRead().getString(TEMPERATURE_LEAP));
    }

    public static String getTheme() {
        String theme = Options.getRead().getString(THEME);
        return theme != null ? theme : "dark";
    }
}
