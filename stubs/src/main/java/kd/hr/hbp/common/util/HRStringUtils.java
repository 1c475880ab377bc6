/*
 * Stand-in for the HR base platform's null-safe string helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equalsIgnoreCase(String left, String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
