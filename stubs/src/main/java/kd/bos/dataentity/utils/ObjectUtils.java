/*
 * Stand-in for the platform's object helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean nullSafeEquals(Object left, Object right) {
        return Objects.deepEquals(left, right);
    }
}
