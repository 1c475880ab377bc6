/*
 * Stand-in for the HR base platform's date helpers.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date at the start of its day. */
    public static Date splitYYYY_MM_DD(Date date) {
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            return day.parse(day.format(date));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Milliseconds from {@code from} to {@code to}. */
    public static long dateDiff(Date from, Date to) {
        return to.getTime() - from.getTime();
    }
}
