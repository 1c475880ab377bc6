/*
 * Rebuilds a custom role assignment as it stands, from the rows RoleAssignService wrote for its
 * relation: the relation, its org ranges, dimension and exclusion groups, data rules and field
 * permissions.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DataRangeParam;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;

/**
 * Every table below is read by the relation ID, and results go into the one UserRoleAssignParam
 * returned.
 */
public class RoleAssignParamBuilder {

    /**
     * 构建自定义数据范围的角色分配变更前参数
     */
    public static UserRoleAssignParam buildBeforeUserRoleAssignParams(String roleId, long relatId) {
        // The relation must exist, since its fields are read without a null check.
        DynamicObject relat = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId);
        // The current user is recorded as the operator.
        UserRoleAssignParam param = new UserRoleAssignParam(relat.getLong("permfile.id"), roleId,
                relat.getDate("validstart"), relat.getDate("validend"), RequestContext.get().getCurrUserId());
        param.setCustomData(true);
        param.getAssignSource().setRelateId(relatId);
        RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(param.getAssignSource(), relatId);
        DataRangeParam dataRange = param.getDataRangeParam();
        Map<Long, UserBucaPermDataParam> bucaPermData = dataRange.getBucaPermData();
        // The relation field is spelled differently per table: userrolerealt here for
        // hrcs_userrole and hrcs_userfield, userrolerelat for the group tables, userrolerelate for
        // data rules.
        QFilter[] byRelat = {new QFilter("userrolerealt", "=", relatId)};
        for (DynamicObject userRole : new HRBaseServiceHelper("hrcs_userrole").query("org,includesuborg,bucafunc", byRelat)) {
            // Org ranges are grouped per function; a repeated org in one function keeps the last
            // includesuborg flag.
            bucaPermData.computeIfAbsent(userRole.getLong("bucafunc"), UserBucaPermDataParam::new).getOrgInfos()
                    .put(userRole.getLong("org"), userRole.getBoolean("includesuborg"));
        }
        QFilter[] dimGrpByRelat = {new QFilter("userrolerelat", "=", relatId)};
        for (DynamicObject dimGrp : new HRBaseServiceHelper("hrcs_userroledimgrp").query("bucafunc,entry", dimGrpByRelat)) {
            // Include and exclusion groups land in separate lists of the same per-function entry,
            // created on first use by either table.
            bucaPermData.computeIfAbsent(dimGrp.getLong("bucafunc"), UserBucaPermDataParam::new).getUserDimGroupData()
                    .add(toDimGroup(dimGrp));
        }
        for (DynamicObject dimGrp : new HRBaseServiceHelper("hrcs_userroleexdimgrp").query("bucafunc,entry", dimGrpByRelat)) {
            bucaPermData.computeIfAbsent(dimGrp.getLong("bucafunc"), UserBucaPermDataParam::new).getUserExDimGroupData()
                    .add(toDimGroup(dimGrp));
        }
        QFilter[] dataRuleByRelat = {new QFilter("userrolerelate", "=", relatId)};
        for (DynamicObject dataRule : new HRBaseServiceHelper("hrcs_userdatarule").query("app,entitytype", dataRuleByRelat)) {
            String appId = dataRule.getString("app");
            String entityNumber = dataRule.getString("entitytype");
            // Each data rule row splits into entries by permission item and entries by base data
            // property.
            for (DynamicObject row : dataRule.getDynamicObjectCollection("dataruleentry")) {
                dataRange.getDataRuleParams().add(new EntityDataRuleParam(appId, entityNumber,
                        row.getString("permitem"), row.getLong("datarule")));
            }
            for (DynamicObject row : dataRule.getDynamicObjectCollection("bddataruleentry")) {
                dataRange.getBdDataRuleParams().add(new EntityBdDataRuleParam(appId, entityNumber,
                        row.getString("propkey"), row.getString("propentnum"), row.getLong("bddatarule")));
            }
        }
        for (DynamicObject userField : new HRBaseServiceHelper("hrcs_userfield").query("app,entitytype", byRelat)) {
            for (DynamicObject row : userField.getDynamicObjectCollection("entryentity")) {
                // The stored flags forbid, so they are negated: isbanread true becomes a read
                // permission of false.
                dataRange.getFieldPermParams().add(new EntityFieldPermParam(userField.getString("app"),
                        userField.getString("entitytype"), row.getString("fieldname"), !row.getBoolean("isbanread"),
                        !row.getBoolean("isbanwrite")));
            }
        }
        return param;
    }

    private static DimGroupParam toDimGroup(DynamicObject dimGrp) {
        DimGroupParam dimGroup = new DimGroupParam();
        for (DynamicObject row : dimGrp.getDynamicObjectCollection("entry")) {
            // Rows are grouped by dimension in row order; structproject and dynacond stay null
            // when unset instead of reading as 0.
            dimGroup.getDimValuesMap().computeIfAbsent(row.getLong("dimension"), dimId -> new ArrayList<>())
                    .add(new DimValueParam(row.getBoolean("isall"), row.get("structproject") == null ? null
                            : row.getLong("structproject"), row.getBoolean("admincontainssub"),
                            row.getBoolean("containssub"), row.getString("dimval"), row.getString("valtype"),
                            row.get("dynacond") == null ? null : row.getLong("dynacond")));
        }
        return dimGroup;
    }
}
