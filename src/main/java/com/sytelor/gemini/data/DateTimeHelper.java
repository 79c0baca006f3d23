package com.sytelor.gemini.data;

import java.util.Calendar;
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

    /** The hour on a 12-hour clock, 1 to 12: noon and midnight give 12, where Calendar.HOUR gives 0. */
    public static int toHour12(Calendar calendar) {
        return calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
    }
}
