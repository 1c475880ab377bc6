/*
 * Permission logs of role assignments: one hrcs_permlog row per assignment added, changed or
 * cancelled, with the assignment before and after as JSON. The log types are this module's preset
 * log-type data (hrcs_permlogtype).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Each call appends one row to out and saves nothing, so the caller saves the batch, for example
 * through PermLogServiceHelper.savePermLogs.
 */
public class RoleAssignLogServiceHelper {

    /**
     * 操作类型：1035:分配角色
     */
    public static final long LOG_TYPE_ASSIGN = 1035L;
    /**
     * 操作类型：1040:修改角色分配
     */
    public static final long LOG_TYPE_ASSIGN_MODIFY = 1040L;
    /**
     * 操作类型：1045:取消角色分配
     */
    public static final long LOG_TYPE_ASSIGN_DELETE = 1045L;

    /**
     * 角色分配权限日志
     *
     * @param opType 操作类型，userRoleDelete 为取消分配
     * @param before 分配前，新增时无角色
     * @param after  分配后，取消分配时为空
     * @param index  本批次中的序号
     * @param out    日志行
     */
    public static void roleAssignPermLog(String opType, UserRoleAssignParam before, UserRoleAssignParam after,
            int index, DynamicObjectCollection out) {
        // It counts as a cancellation when there is no after state or the operation is
        // userRoleDelete, whatever before holds.
        boolean delete = after == null || HRStringUtils.equals(opType, "userRoleDelete");
        // It counts as a new assignment when it is not a cancellation and before is missing or has
        // no role; otherwise it is a change.
        boolean add = !delete && (before == null || before.getRoleId() == null);
        // Role, permission file and source come from after, or from before on cancellation, so at
        // least one of the two must be non-null.
        UserRoleAssignParam assign = after == null ? before : after;
        AssignSource assignSource = assign.getAssignSource();
        Date now = new Date();
        DynamicObject permLog = new HRBaseServiceHelper("hrcs_permlog").generateEmptyDynamicObject();
        // The number is the time to the second followed by index + 1 padded to three digits; index
        // 4 adds "005", and an index of 999 or more adds more digits.
        permLog.set("number", HRDateTimeUtils.format(now, "yyyyMMddHHmmss") + String.format("%03d", index + 1));
        permLog.set("operator", RequestContext.get().getCurrUserId());
        permLog.set("operationtime", now);
        permLog.set("role", assign.getRoleId());
        permLog.set("permfile", assign.getPermFileId());
        // An empty description is stored when the source has no other info.
        permLog.set("description", assignSource.getOtherInfo() == null ? "" : assignSource.getOtherInfo());
        permLog.set("clienttype", "web");
        // Without a page source, the relation entity itself is recorded as where the operation
        // came from.
        permLog.set("opentitytype", assignSource.getPageSource() == null ? "hrcs_userrolerelat" : assignSource.getPageSource());
        if (delete) {
            permLog.set("opbtnname", ResManager.loadKDString("取消角色分配", "RoleAssignLogServiceHelper_2", "hrmp-hrcs-business"));
            permLog.set("logtype", LOG_TYPE_ASSIGN_DELETE);
        } else if (add) {
            permLog.set("opbtnname", ResManager.loadKDString("分配角色", "RoleAssignLogServiceHelper_0", "hrmp-hrcs-business"));
            permLog.set("logtype", LOG_TYPE_ASSIGN);
        } else {
            permLog.set("opbtnname", ResManager.loadKDString("修改角色分配", "RoleAssignLogServiceHelper_1", "hrmp-hrcs-business"));
            permLog.set("logtype", LOG_TYPE_ASSIGN_MODIFY);
        }
        // A new assignment stores no before data, and after data is empty only when after is null,
        // so a userRoleDelete that passes an after state still serialises it.
        permLog.set("beforeopdata", add ? "" : SerializationUtils.toJsonString(before));
        permLog.set("afteropdata", after == null ? "" : SerializationUtils.toJsonString(after));
        out.add(permLog);
    }
}
