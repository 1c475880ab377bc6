/*
 * Stand-in for the platform's base of permission upgrade services.
 */
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {
    /** The stack trace of the error, as text. */
    protected String printMyStatckTrace(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
