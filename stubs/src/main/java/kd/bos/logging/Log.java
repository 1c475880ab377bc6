/*
 * Stand-in for the platform's logger interface.
 */
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable error);
}
