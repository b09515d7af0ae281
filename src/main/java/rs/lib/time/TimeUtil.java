/*
 * Converts between GMT and local-clock milliseconds with java.util.TimeZone, splits times into day
 * numbers and hours, and formats them as UTC text, so a local value prints as its local clock
 * reading.
 */
package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A local time is kept as milliseconds whose UTC fields read as the local clock, so the day and
 * hour helpers below work on GMT and local times alike.
 */
public class TimeUtil {
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getDay(long time) {
        // floorDiv counts days before 1970 downward: -1 ms gives day -1, not 0.
        return Math.floorDiv(time, DAY);
    }

    public static long startOfDay(long time) {
        return getDay(time) * DAY;
    }

    public static int getHour(long time) {
        // floorMod keeps the remainder positive, so -1 ms reads as hour 23.
        return (int) (Math.floorMod(time, DAY) / HOUR);
    }

    public static long gmtToLocal(long gmt, String timeZone) {
        return gmt + TimeZone.getTimeZone(timeZone).getOffset(gmt);
    }

    public static long localToGmt(long local, String timeZone) {
        TimeZone zone = TimeZone.getTimeZone(timeZone);
        // Subtracting the standard offset first gives an approximate GMT instant, and the full
        // offset at that instant, daylight saving included, is then removed.
        return local - zone.getOffset(local - zone.getRawOffset());
    }

    public static String formatTime(long time) {
        return format("HH:mm:ss", time);
    }

    public static String formatDateTime(long time) {
        return format("yyyy-MM-dd'T'HH:mm", time);
    }

    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        // For example, 3 723 000 ms gives 1:02:03; hours are not wrapped at 24.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
