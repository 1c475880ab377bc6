/*
 * Stand-in for the platform's error codes: the ones this module raises.
 */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");

    private BosErrorCode() {
    }
}
