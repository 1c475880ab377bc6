/*
 * Builds role-assignment log parameters from existing user-role relations and records the
 * cancellation of those assignments. collectRoleAssignInfos turns relation rows into
 * UserRoleAssignParam snapshots. logRoleAssignCancel tags such snapshots as deletions and saves
 * the resulting log rows in a single batch.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class RoleAssignLogService {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignLogService.class);

    /**
     * Wraps a single relation id; returns null when no relation with that id is loaded or when
     * collection fails before the first entry.
     */
    public static UserRoleAssignParam collectRoleAssignInfoOne(Long relatId) {
        List<UserRoleAssignParam> assignLogParams = collectRoleAssignInfos(Lists.newArrayList(relatId));
        if (CollectionUtils.isNotEmpty(assignLogParams)) {
            return assignLogParams.get(0);
        }
        return null;
    }

    public static List<UserRoleAssignParam> collectRoleAssignInfos(List<Long> relatIds) {
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Ids with no matching relation row produce no entry in the result.
        DynamicObject[] userRoleRelates = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", relatIds)});
        List<UserRoleAssignParam> assignLogParams = Lists.newArrayListWithCapacity(16);
        // The try covers the whole loop, so an error on one relation ends collection and the
        // entries built so far are returned.
        try {
            // 封装日志对象
            for (DynamicObject userRoleRelate : userRoleRelates) {
                // 获取修改前数据
                String roleId = userRoleRelate.getString("role.id");
                String customenable = userRoleRelate.getString("customenable");
                // 是否业务要素权限
                if (HRStringUtils.equals("1", customenable)) {
                    assignLogParams.add(RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(roleId, userRoleRelate.getLong("id")));
                } else {
                    long permFileId = userRoleRelate.getLong("permfile.id");
                    Date validStart = userRoleRelate.getDate("validstart");
                    Date validEnd = userRoleRelate.getDate("validend");
                    UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());
                    // 数据来源关联ID
                    AssignSource assignSource = beforeParam.getAssignSource();
                    // The relation id is recorded as the assignment source, and the source type
                    // and scheme name are then filled in from that same relation.
                    assignSource.setRelateId(userRoleRelate.getLong("id"));
                    assignLogParams.add(beforeParam);
                    RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(beforeParam.getAssignSource(), userRoleRelate.getLong("id"));
                }
            }
        } catch (Exception exception) {
            LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
        }
        return assignLogParams;
    }

    /**
     * Changes each caller-supplied parameter's AssignSource in place, marking it as a user-role
     * deletion from the given page. It then passes the list index to RoleAssignLogServiceHelper,
     * which adds its rows to the shared collection.
     */
    public static void logRoleAssignCancel(List<UserRoleAssignParam> deletePermLogpParams, String pageSource) {
        try {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            for (int i = 0; i < deletePermLogpParams.size(); i++) {
                final UserRoleAssignParam deletePermLogpParam = deletePermLogpParams.get(i);
                AssignSource assignSource = deletePermLogpParam.getAssignSource();
                // 业务对象编码
                assignSource.setObType("userRoleDelete");
                // 来源url
                assignSource.setPageSource(pageSource);
                assignSource.setOtherInfo("deleteUserRole");

                RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deletePermLogpParam,
                        null,
                        i,
                        dynamicObjectCollection);
            }
            // All rows are saved together after the loop, so an exception on any entry means none
            // of them are saved, and the error is only logged.
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        } catch (Exception exception) {
            LOGGER.error("webservice deleteUserRole error", exception);
        }
    }
}
