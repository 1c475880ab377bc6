/*
 * Stand-in for the HR base platform's date helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** Milliseconds from {@code from} to {@code to}. */
    public static long dateDiff(Date from, Date to) {
        return to.getTime() - from.getTime();
    }
}
