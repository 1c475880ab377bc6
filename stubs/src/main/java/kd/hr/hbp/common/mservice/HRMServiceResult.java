/*
 * Stand-in for the HR base platform's service result: success and a message.
 */
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {
    private boolean success;
    private String message;

    public static HRMServiceResult success() {
        HRMServiceResult result = new HRMServiceResult();
        result.success = true;
        return result;
    }

    public static HRMServiceResult fail(String message) {
        HRMServiceResult result = new HRMServiceResult();
        result.message = message;
        return result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
