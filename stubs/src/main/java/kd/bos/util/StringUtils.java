/*
 * Stand-in for the platform's string helpers.
 */
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
