/*
 * Validity bounds of role assignments: a start counts from the beginning of its day, an end to the
 * last second of its day.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.Calendar;
import java.util.Date;

public class PermRoleUtil {

    public static Date formatStartDate(Date startDate) {
        return atTimeOfDay(startDate, 0, 0, 0);
    }

    public static Date formatEndDate(Date endDate) {
        return atTimeOfDay(endDate, 23, 59, 59);
    }

    private static Date atTimeOfDay(Date date, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
