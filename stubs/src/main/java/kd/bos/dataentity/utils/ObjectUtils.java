/*
 * Stand-in for the platform's object helpers.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null, or an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean nullSafeEquals(Object left, Object right) {
        return Objects.deepEquals(left, right);
    }
}
