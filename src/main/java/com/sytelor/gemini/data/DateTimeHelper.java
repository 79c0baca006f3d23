package com.sytelor.gemini.data;

import java.util.TimeZone;

/**
 * Dates are stored with toUTC and shown with toLocalTime; each undoes the other.
 */
public class DateTimeHelper {

    public static long toUTC(long time, TimeZone timeZone) {
        return time - timeZone.getOffset(time);
    }

    public static long toLocalTime(long time, TimeZone timeZone) {
        return time + timeZone.getOffset(time);
    }
}
