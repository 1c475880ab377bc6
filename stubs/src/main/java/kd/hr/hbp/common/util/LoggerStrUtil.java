/*
 * Stand-in for the HR base library's log text helper.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class LoggerStrUtil {
    private LoggerStrUtil() {
    }

    public static String collectionToStr(Collection<?> values) {
        return String.valueOf(values);
    }
}
