/*
 * Stand-in for the platform's unchecked exception: its message is the error code and the code's
 * message pattern filled with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + String.format(errorCode.getMessage(), args), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
