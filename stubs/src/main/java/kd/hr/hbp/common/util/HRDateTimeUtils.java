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

    /** Milliseconds from {@code from} to {@code to}. */
    public static long dateDiff(Date from, Date to) {
        return to.getTime() - from.getTime();
    }
}
