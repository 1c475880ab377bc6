/*
 * Where a role assignment came from, read back from its relation (hrcs_userrolerelat).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;

/**
 * Only the relation's sourcetype, initrecord and scheme are copied onto the given source object.
 */
public class RoleAssignLogBussinessHelper {

    /**
     * 设置分配来源类型、初始化记录与方案
     */
    public static void setSourceTypeAndSchemeName(AssignSource assignSource, long relatId) {
        DynamicObject relat = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId);
        // When no relation has that id, the source object is left as it was.
        if (relat == null) {
            return;
        }
        assignSource.setSourceType(relat.getString("sourcetype"));
        // Both references are checked for null before getLong, so an unset initial record or
        // scheme is passed on as null.
        assignSource.setInitRecordId(relat.get("initrecord") == null ? null : relat.getLong("initrecord"));
        assignSource.setSchemeId(relat.get("scheme") == null ? null : relat.getLong("scheme"));
    }
}
