/*
 * Saves permission logs (hrcs_permlog). A new log is unhandled until the handler of its log type
 * has dealt with it.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermLogServiceHelper {

    public static void savePermLogs(DynamicObjectCollection permLogs) {
        for (DynamicObject permLog : permLogs) {
            if (permLog.get("hashandle") == null) {
                permLog.set("hashandle", Boolean.FALSE);
            }
        }
        new HRBaseServiceHelper("hrcs_permlog").save(permLogs);
    }
}
