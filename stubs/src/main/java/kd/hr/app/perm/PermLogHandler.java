/*
 * Stand-in for the permission-log handlers of the apps that subscribe to permission logs (the class
 * a log type names in hrcs_permlog.logtype.handlerclass): it marks the log handled.
 */
package kd.hr.app.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermLogHandler {
    public Object doHandler(DynamicObject permLog) {
        permLog.set("hashandle", Boolean.TRUE);
        return new HRBaseServiceHelper("hrcs_permlog").saveOne(permLog);
    }
}
