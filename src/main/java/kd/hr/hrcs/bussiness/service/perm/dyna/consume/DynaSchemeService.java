/*
 * The enabled schemes of a scene (hrcs_dynascheme: scene, enable, condition) and what they decide
 * for the persons of a change: the persons that match get the scheme's roles; a person that holds
 * a relation of the scheme (hrcs_userrolerelat with source type "4" and the scheme) and no longer
 * matches loses it, logged as a cancelled assignment.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogService;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

public class DynaSchemeService {

    public static List<DynaScheme> getDynaSchemeByScene(Long sceneId, DynaDs assignDs, String billSource) {
        HRBaseServiceHelper ruleParamHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        List<DynaScheme> schemes = new ArrayList<>();
        // Only enabled schemes of the scene are read.
        for (DynamicObject scheme : new HRBaseServiceHelper("hrcs_dynascheme").query("id,condition", new QFilter[]{
                new QFilter("scene", "=", sceneId), new QFilter("enable", "=", "1")})) {
            Map<Long, String> ruleParams = new LinkedHashMap<>();
            // The condition is split on " and ", as isMatch splits it, to find the parameter
            // numbers.
            for (String clause : scheme.getString("condition").split(" and ")) {
                // The regex "!?=" matches "!=" or "=", so "b!=2" gives "b" and "a=1" gives "a".
                String number = clause.split("!?=", 2)[0].trim();
                DynamicObject ruleParam = ruleParamHelper.queryOne("id", new QFilter[]{new QFilter("number", "=", number)});
                // Numbers without a rule parameter record are left out, and isMatch later finds no
                // value for them.
                if (ruleParam != null) {
                    ruleParams.put(ruleParam.getLong("id"), number);
                }
            }
            schemes.add(new DynaScheme(scheme.getLong("id"), scheme.getString("condition"), ruleParams));
        }
        return schemes;
    }

    /**
     * 计算不再满足方案条件的人员应取消的方案分配关系
     */
    public static void calSchemeNeedCancelRelat(DynaPermConsumeContext context, List<DynaScheme> schemes,
            List<DynaDsPerson> persons, DynaDs cancelDs) {
        // Without a cancel data source, nothing is cancelled.
        if (cancelDs == null) {
            return;
        }
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        for (DynaScheme scheme : schemes) {
            for (DynaDsPerson person : persons) {
                // Only the person's relations that came from this scheme with source type "4" are
                // candidates; persons without one are not evaluated for cancelling.
                DynamicObject[] relats = relatHelper.query("id", new QFilter[]{new QFilter("user", "=", person.getUserId()),
                        new QFilter("sourcetype", "=", "4"), new QFilter("scheme", "=", scheme.getId())});
                if (relats.length == 0) {
                    continue;
                }
                // Needs the person's rule parameter values, filled by setAllRuleParamsToContext.
                // The outcome is recorded whether or not it matches.
                boolean match = DynaSchemeMatchService.isMatch(scheme, person);
                scheme.getCancelPersonInfos().add(person.toString());
                scheme.getCancelMatchRuleParamVal().put(person.getUserId(), person.getRuleParamValues());
                scheme.getCancelMatchRuleResult().put(person.getUserId(), match);
                // A person who no longer matches loses every relation of this scheme, which may
                // cover several roles.
                if (!match) {
                    scheme.getNoMatchedUserIds().add(person.getUserId());
                    scheme.getCancelDealedPersonInfos().add(person.toString());
                    for (DynamicObject relat : relats) {
                        scheme.getNeedCancelRelats().add(relat.getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 取消方案分配关系：记录取消日志，删除分配关系及其权限数据
     */
    public static void doCancelRelats(List<DynaScheme> schemes, ApplyRecord applyRecord) {
        List<Long> relatIds = new ArrayList<>();
        schemes.forEach(scheme -> relatIds.addAll(scheme.getNeedCancelRelats()));
        if (relatIds.isEmpty()) {
            return;
        }
        // Logged first, while the relations and their child rows still exist.
        RoleAssignLogService.logRoleAssignCancel(RoleAssignLogService.collectRoleAssignInfos(relatIds), "hrcs_dynascheme");
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        // System user-role ids are read from hrcs_userrole before the loop below deletes that
        // table's rows, since afterwards the links to them would be gone.
        List<Object> sysUserRoleIds = new ArrayList<>();
        for (DynamicObject userRole : userRoleHelper.queryOriginalArray("userrolepf", new QFilter[]{
                new QFilter("userrolerealt", "in", relatIds)})) {
            sysUserRoleIds.add(userRole.get("userrolepf"));
        }
        new HRBaseServiceHelper("perm_userrole").delete(sysUserRoleIds.toArray());
        // Child tables paired with the column that points at the relation. The relation table
        // itself, matched on id, comes last, after its children.
        String[][] children = {{"hrcs_userrole", "userrolerealt"}, {"hrcs_userroledimgrp", "userrolerelat"},
                {"hrcs_userroleexdimgrp", "userrolerelat"}, {"hrcs_userdatarule", "userrolerelate"},
                {"hrcs_userfield", "userrolerealt"}, {"hrcs_userrolerelat", "id"}};
        for (String[] child : children) {
            new HRBaseServiceHelper(child[0]).deleteByFilter(new QFilter[]{new QFilter(child[1], "in", relatIds)});
        }
        // Cleared after all deletes, so cached permission data does not outlive the removed rows.
        HRPermCacheMgr.clearAllCache();
        // The apply record receives the ids only after all deletes have run.
        applyRecord.getCancelRelatIds().addAll(relatIds);
    }

    /**
     * 计算满足方案条件、应分配方案角色的权限档案
     */
    public static void calSchemeNeedAssignPermFiles(DynaPermConsumeContext context, List<DynaScheme> schemes,
            List<DynaDsPerson> persons) {
        for (DynaScheme scheme : schemes) {
            for (DynaDsPerson person : persons) {
                boolean match = DynaSchemeMatchService.isMatch(scheme, person);
                // Inputs and outcome are recorded for every person, matched or not.
                scheme.getAssignPersonInfos().add(person.toString());
                scheme.getAssignMatchRuleParamVal().put(person.getUserId(), person.getRuleParamValues());
                scheme.getAssignMatchRuleResult().put(person.getUserId(), match);
                // Persons without a permission file are evaluated and logged but get no
                // assignment.
                if (match && person.getPermFileId() != null) {
                    scheme.getMatchedAssignPersonInfos().add(person.toString());
                    scheme.getNeedAssignPermFiles().add(person.getPermFileId());
                }
            }
        }
    }
}
