/*
 * Stand-in for the HR base platform's map helpers.
 */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class HRMapUtils {
    private HRMapUtils() {
    }

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<>();
    }
}
