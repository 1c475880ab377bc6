/*
 * Assigns roles to users and records the assignment in two stores: the platform's "perm_userrole"
 * table and a set of HR tables, each written in its own new transaction. For each request param,
 * calUserOrgs works out its org ranges, ids are generated up front, and the save methods link the
 * rows through those ids. The link uses the relation row id for each param and a key of index,
 * business-unit function and org for each system row. The system table is always written first; if
 * the HR write then fails, the system rows are deleted (or restored from a backup on update) as
 * compensation. On success the caches are cleared and permission logs are written.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

import org.apache.commons.collections.CollectionUtils;

/**
 * 角色分配服务
 */
public class RoleAssignService {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignService.class);
    /**
     * Platform user-role table; its row ids are generated in buildSysUserRoleIdMap before any save
     * so HR rows can point at them and compensation can delete them by id.
     */
    private static final HRBaseServiceHelper SYS_USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
    /**
     * One relation row per request param; its id is the parent key that every HR child row written
     * below refers to.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    /**
     * Per-org-range rows that tie a relation row (userrolerealt) to the matching platform row
     * (userrolepf); the update path reads this link to find which platform rows to back up and
     * replace.
     */
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    /**
     * Dimension-group headers built from getUserDimGroupData, each with an "entry" collection of
     * dimension values.
     */
    private static final HRBaseServiceHelper USER_ROLE_DIMGRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");
    /**
     * Second dimension-group table, filled from getUserExDimGroupData with the same header/entry
     * layout but fewer entry columns.
     */
    private static final HRBaseServiceHelper USER_ROLE_RE_DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_userroleexdimgrp");
    /**
     * Data-rule headers per app and entity, holding both "dataruleentry" and "bddataruleentry"
     * rows.
     */
    private static final HRBaseServiceHelper USER_DATARULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");
    /**
     * Field-permission headers per app and entity, with one "entryentity" row per field.
     */
    private static final HRBaseServiceHelper USER_FIELD_HELPER = new HRBaseServiceHelper("hrcs_userfield");
    private static final HRBaseServiceHelper DIM_HELPER = new HRBaseServiceHelper("hrcs_dimension");

    /**
     * 更新参数中的日期，若系统参数未启用有效期，不保存有效期
     *
     * @param userRoleAssignParams userRoleAssignParams
     * @param enableValidateTime   是否启用有效期
     */
    private static void resetValidDate(List<UserRoleAssignParam> userRoleAssignParams, boolean enableValidateTime) {
        for (UserRoleAssignParam param : userRoleAssignParams) {
            // Clearing both dates when validity is off makes the null checks below skip
            // formatting, and the save methods never write dates in that case either.
            if (!enableValidateTime) {
                //未启用有效期
                param.setValidStart(null);
                param.setValidEnd(null);
            }
            // Both bounds are normalised through PermRoleUtil before any save reads them; a null
            // bound stays null.
            if (param.getValidStart() != null) {
                param.setValidStart(PermRoleUtil.formatStartDate(param.getValidStart()));
            }
            if (param.getValidEnd() != null) {
                param.setValidEnd(PermRoleUtil.formatEndDate(param.getValidEnd()));
            }
        }
    }

    /**
     * 来源类型为1且存在变更前参数时，沿用变更前的来源信息
     *
     * @param userRoleAssignParams userRoleAssignParams
     */
    private static void resetSourceType(List<UserRoleAssignParam> userRoleAssignParams) {
        for (UserRoleAssignParam param : userRoleAssignParams) {
            AssignSource assignSource = param.getAssignSource();
            // Only source type "1" can be replaced; any other type is kept exactly as sent.
            if (!HRStringUtils.equals(assignSource.getSourceType(), "1")) {
                continue;
            }
            UserRoleAssignParam paramBefore = param.getUserRoleAssignParamBefore();
            // Without a before-snapshot the param is a new assignment and keeps type "1".
            if (Objects.isNull(paramBefore)) {
                //新增操作
                continue;
            }
            AssignSource assignSourceBefore = paramBefore.getAssignSource();
            // The whole source (type, init record, scheme) is copied from the snapshot. For
            // example, an assignment first created with type "3" and init record 42, then edited
            // with type "1", is saved again as type "3" with init record 42.
            assignSource.setSourceType(assignSourceBefore.getSourceType());
            assignSource.setInitRecordId(assignSourceBefore.getInitRecordId());
            assignSource.setSchemeId(assignSourceBefore.getSchemeId());
        }
    }

    /**
     * 角色分配
     *
     * @param userRoleAssignParams userRoleAssignParams
     * @return Map
     * success(字符)：成功标识  true/false
     * code(字符)：返回代码
     * message(字符)：返回提示信息
     * relatIdMap：返回关系ids
     */
    public static Map<String, Object> roleAssignUserBatch(List<UserRoleAssignParam> userRoleAssignParams) {
        LOGGER.info("roleAssignUserBatch start,userRoleAssignParams:{}", userRoleAssignParams);
        // The result map is returned on every path; exceptions are caught below and turned into
        // success "false" entries rather than thrown to the caller.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        try {
            //1.1.是否启用有效期
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            //1.2.更新参数中的日期格式
            resetValidDate(userRoleAssignParams, enableValidateTime);
            //1.3.更新参数中的来源类型
            resetSourceType(userRoleAssignParams);
            //2.获取人员档案和用户信息的关系
            List<Long> permFileIds = userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).collect(Collectors.toList());
            // Keyed by perm file id; a file with no mapped user gives null in every "user" field
            // set from this map.
            Map<Long, Long> permFileUserMap = PermFilesServiceHelper.getPermFileUserMapByPermFile(permFileIds);
            //3.1.系统权限数据-组装所有页面选择的数据
            Map<Integer, List<OrgRangeBean>> userOrgRangeMap = calUserOrgs(userRoleAssignParams);
            // Platform ids are fixed here, before either transaction, so the HR rows can refer to
            // them and the compensation step can delete exactly these rows.
            Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(userRoleAssignParams,
                    userOrgRangeMap);
            //3.2.1.保存到系统权限数据-系统事务
            TXHandle txHandle = TX.requiresNew();
            try {
                saveToSysUserRole(userRoleAssignParams,
                        userOrgRangeMap, sysUserRoleIdMap, permFileUserMap, enableValidateTime);
            } catch (Exception ex) {
                LOGGER.error("roleAssignUserBatch save to sys error.", ex);
                //出现异常，则回滚，用户报错提示
                txHandle.markRollback();
                putResultToMap(result, "false", EnumResponseCode.FAIL.getCode(),
                        ex.getMessage());
                return result;
            } finally {
                txHandle.close();
            }
            boolean isSaveToHmpSuccess = true;
            //3.2.2.保存到HMP-HMP事务：失败时回滚并执行补偿操作
            txHandle = TX.requiresNew();
            try {
                // Relation ids are generated first and also written into each param's
                // AssignSource, since every child save below keys its rows on them.
                Map<Integer, Long> userRoleRelatIdMap = buildUserRoleRelatIdMap(userRoleAssignParams);
                // The relation rows are written before the children; each later call only adds
                // rows that point at a relation id from the map.
                saveToUserRoleRelat(userRoleAssignParams, userRoleRelatIdMap, permFileUserMap,
                        enableValidateTime);
                saveToUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap,
                        userRoleRelatIdMap);
                saveToUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                saveToReUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                saveToUserDataRule(userRoleAssignParams, userRoleRelatIdMap);
                saveToUserField(userRoleAssignParams, userRoleRelatIdMap);
                // "relatIdMap" is only placed in the result when every HR save succeeded.
                result.put("relatIdMap", userRoleRelatIdMap);
            } catch (Exception ex) {
                LOGGER.error("roleAssignUserBatch save to hmp error.", ex);
                txHandle.markRollback();
                isSaveToHmpSuccess = false;
            } finally {
                txHandle.close();
            }
            // Compensation runs in yet another transaction and deletes the platform rows by the
            // ids generated earlier; if that delete fails it is only logged, and the result still
            // reports failure.
            if (!isSaveToHmpSuccess) {
                //补偿机制，回滚之前保存到系统表的操作
                txHandle = TX.requiresNew();
                try {
                    SYS_USER_ROLE_HELPER.delete(sysUserRoleIdMap.values().toArray(new String[0]));
                } catch (Exception exception) {
                    //补偿失败，仅记录日志
                    LOGGER.error("roleAssignUserBatch sys rollback error.", exception);
                } finally {
                    txHandle.close();
                }
                putResultToMap(result, "false", EnumResponseCode.FAIL.getCode(),
                        "roleAssignUserBatch save to hmp error.");
                return result;
            }
            // Runs only after both transactions committed; an exception here reaches the outer
            // catch, which reports failure even though the data is already saved.
            userAssignLicense(userRoleAssignParams, permFileUserMap);
            putResultToMap(result, "true", EnumResponseCode.SUCCESS.getCode(), "ok");
            //清空所有缓存
            HRPermCacheMgr.clearAllCache();
            saveRoleAssignPermLog(userRoleAssignParams);
        } catch (Exception ex) {
            LOGGER.error("roleAssignUserBatch error.", ex);
            putResultToMap(result, "false", EnumResponseCode.FAIL.getCode(),
                    ex.getMessage());
        }
        LOGGER.info("roleAssignUserBatch end. ");
        return result;
    }

    private static void putResultToMap(Map<String, Object> result, String success, String code, String message) {
        // Nulls become empty strings, so all three keys are always present; calling again
        // overwrites earlier values in the same map.
        if (success == null) {
            success = "";
        }
        if (code == null) {
            code = "";
        }
        if (message == null) {
            message = "";
        }
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
    }

    /**
     * 角色分配数据变更保存
     *
     * @param userRoleAssignParams userRoleAssignParams
     * @return 结果Map
     */
    public static Map<String, Object> roleAssignUserUpdateBatch(List<UserRoleAssignParam> userRoleAssignParams) {
        LOGGER.info("roleAssignUserUpdateBatch start,userRoleAssignParams:{}", userRoleAssignParams);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        try {
            //1.1.基础信息，备份系统权限数据，用于保存失败时恢复
            List<Long> userRoleRelateIds = userRoleAssignParams.stream().map(param ->
                    param.getUserRoleAssignParamBefore().getAssignSource().getRelateId()).collect(Collectors.toList());
            // Finds the platform row ids currently linked to these relations through the HR
            // org-range rows.
            DynamicObjectCollection userRoleColl = USER_ROLE_HELPER.queryOriginalCollection("userrolepf.id", new QFilter[]{
                    new QFilter("userrolerealt.id", "in", userRoleRelateIds)
            });
            List<String> sysUserRoleIds = userRoleColl.stream().map(dyna -> dyna.getString("userrolepf.id")).collect(Collectors.toList());
            // The full platform rows are loaded before deletion and kept in memory, so
            // compensation can restore them if the HR write fails.
            DynamicObject[] sysUserRoleArr = SYS_USER_ROLE_HELPER.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("id", "in", sysUserRoleIds)});
            //1.是否启用有效期
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            //1.2.更新参数中的日期格式
            resetValidDate(userRoleAssignParams, enableValidateTime);
            //1.3.更新参数中的来源类型
            resetSourceType(userRoleAssignParams);
            //2.获取人员档案和用户信息的关系
            List<Long> permFileIds = userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).collect(Collectors.toList());
            Map<Long, Long> permFileUserMap = PermFilesServiceHelper.getPermFileUserMapByPermFile(permFileIds);
            //3.1.系统权限数据-组装所有页面选择的数据
            Map<Integer, List<OrgRangeBean>> userOrgRangeMap = calUserOrgs(userRoleAssignParams);
            Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(userRoleAssignParams,
                    userOrgRangeMap);
            //3.2.1.保存到系统权限数据-系统事务
            TXHandle txHandle = TX.requiresNew();
            try {
                // Old platform rows are deleted and new ones inserted in one transaction; if the
                // insert throws, the rollback keeps the old rows.
                SYS_USER_ROLE_HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("id", "in", sysUserRoleIds)});
                saveToSysUserRole(userRoleAssignParams, userOrgRangeMap,
                        sysUserRoleIdMap, permFileUserMap, enableValidateTime);
            } catch (Exception ex) {
                LOGGER.error("roleAssignUserUpdateBatch save to sys error.", ex);
                //出现异常，则回滚，用户报错提示
                txHandle.markRollback();
                result.put("success", "false");
                result.put("code", EnumResponseCode.FAIL.getCode());
                result.put("message", ex.getMessage());
                return result;
            } finally {
                txHandle.close();
            }
            boolean isSaveToHmpSuccess = true;
            //3.2.2.保存到HMP-HMP事务：失败时回滚并执行补偿操作
            txHandle = TX.requiresNew();
            try {
                // All HR child rows of these relations are deleted and rebuilt from the params,
                // while the relation rows themselves are kept and updated. Each filter uses the
                // link field name that the matching save method sets.
                USER_ROLE_HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
                USER_ROLE_DIMGRP_HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("userrolerelat.id", "in", userRoleRelateIds)});
                USER_ROLE_RE_DIM_GRP_HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("userrolerelat.id", "in", userRoleRelateIds)});
                USER_DATARULE_HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("userrolerelate.id", "in", userRoleRelateIds)});
                USER_FIELD_HELPER.deleteByFilter(new QFilter[]{
                        new QFilter("userrolerealt.id", "in", userRoleRelateIds)});
                // The existing relation ids are reused, so the rebuilt children and the updated
                // relation rows keep the same parent ids.
                Map<Integer, Long> userRoleRelatIdMap = buildUserRoleRelatIdMapByBefore(userRoleAssignParams);
                updateToUserRoleRelat(userRoleAssignParams, userRoleRelatIdMap, permFileUserMap,
                        enableValidateTime);
                saveToUserRole(userRoleAssignParams, userOrgRangeMap,
                        sysUserRoleIdMap, userRoleRelatIdMap);
                saveToUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                saveToReUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                saveToUserDataRule(userRoleAssignParams, userRoleRelatIdMap);
                saveToUserField(userRoleAssignParams, userRoleRelatIdMap);
                result.put("relatIdMap", userRoleRelatIdMap);
            } catch (Exception ex) {
                LOGGER.error("roleAssignUserUpdateBatch save to hmp error.", ex);
                txHandle.markRollback();
                isSaveToHmpSuccess = false;
            } finally {
                txHandle.close();
            }
            // Compensation removes the newly inserted platform rows and re-saves the backed-up
            // ones. A failure during this step is only logged.
            if (!isSaveToHmpSuccess) {
                //补偿机制，回滚之前保存到系统表的操作，并恢复备份的系统权限数据
                txHandle = TX.requiresNew();
                try {
                    SYS_USER_ROLE_HELPER.delete(sysUserRoleIdMap.values().toArray(new String[0]));
                    // Each backed-up row is rebuilt as a fresh object that carries its original
                    // id, so the restored platform rows keep their old primary keys.
                    DynamicObject[] newSysUserRoleArr = cloneDynamicObjectArr(sysUserRoleArr, SYS_USER_ROLE_HELPER);
                    SYS_USER_ROLE_HELPER.save(newSysUserRoleArr);
                } catch (Exception exception) {
                    //补偿失败，仅记录日志
                    LOGGER.error("roleAssignUserUpdateBatch sys rollback error.", exception);
                } finally {
                    txHandle.close();
                }
                result.put("success", "false");
                result.put("code", EnumResponseCode.FAIL.getCode());
                result.put("message", "roleAssignUserBatch save to hmp error.");
                return result;
            }
            // Unlike the insert path, no license assignment runs here; only the cache clear and
            // the permission log follow success.
            result.put("success", "true");
            result.put("code", EnumResponseCode.SUCCESS.getCode());
            result.put("message", "ok");
            //清空所有缓存
            HRPermCacheMgr.clearAllCache();
            saveRoleAssignPermLog(userRoleAssignParams);
        } catch (Exception ex) {
            LOGGER.error("roleAssignUserUpdateBatch error.", ex);
            result.put("success", "false");
            result.put("code", EnumResponseCode.FAIL.getCode());
            result.put("message", ex.getMessage());
        }
        LOGGER.info("roleAssignUserUpdateBatch end.");
        return result;
    }

    private static DynamicObject[] cloneDynamicObjectArr(DynamicObject[] sysUserRoleArr, HRBaseServiceHelper serviceHelper) {
        // An empty backup gives an empty array, so the restore save writes nothing.
        if (sysUserRoleArr.length == 0) {
            return new DynamicObject[0];
        }
        DynamicObject[] newDynaArr = new DynamicObject[sysUserRoleArr.length];
        for (int i = 0; i < sysUserRoleArr.length; i++) {
            DynamicObject oldDyna = sysUserRoleArr[i];
            DynamicObject newDyna = serviceHelper.generateEmptyDynamicObject();
            // All properties are copied first, and then the id is set explicitly so the primary
            // key of the old row is carried over.
            HRDynamicObjectUtils.copy(oldDyna, newDyna);
            //主键沿用原数据的ID
            newDyna.set("id", oldDyna.getString("id"));
            newDynaArr[i] = newDyna;
        }
        return newDynaArr;
    }

    // 角色分配权限日志
    public static void saveRoleAssignPermLog(List<UserRoleAssignParam> userRoleAssignParams) {
        // Each param adds its log rows to this one collection, with its list index passed along.
        // The collection is saved once at the end, and only when the input list is not empty.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (int i = 0; i < userRoleAssignParams.size(); i++) {
            UserRoleAssignParam userRoleAssignParam = userRoleAssignParams.get(i);
            AssignSource assignSource = userRoleAssignParam.getAssignSource();
            String opType = assignSource.getObType();
            // The operation type comes from getObType on the param's source; the before-value is
            // the param's own snapshot on the update path and an empty UserRoleAssignParam otherwise.
            UserRoleAssignParam before = userRoleAssignParam.getUserRoleAssignParamBefore();
            RoleAssignLogServiceHelper.roleAssignPermLog(opType, before == null ? new UserRoleAssignParam() : before,
                    userRoleAssignParam, i, dynamicObjectCollection);
        }
        if (CollectionUtils.isNotEmpty(userRoleAssignParams)) {
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        }
    }

    /**
     * 保存到系统权限数据表
     *
     * @param userRoleAssignParams 原始入参
     * @param userOrgRangeMap      key：原始入参的index,value:页面组织范围
     * @param sysUserRoleIdMap     key：原始入参的index_业务单元职能_组织，value：分配权限数据的主键id
     * @param permFileUserMap      人员档案和用户信息的关系
     * @param enableValidateTime   是否启用有效期
     */
    private static void saveToSysUserRole(List<UserRoleAssignParam> userRoleAssignParams,
                                          Map<Integer, List<OrgRangeBean>> userOrgRangeMap,
                                          Map<String, String> sysUserRoleIdMap,
                                          Map<Long, Long> permFileUserMap,
                                          boolean enableValidateTime) {
        DynamicObjectCollection permUserRoleColl = new DynamicObjectCollection();
        // One platform row per (param, org range). For example, param 0 with ranges (bucaFunc 10,
        // org 100) and (10, 200) gives two rows whose ids are looked up under "0_10_100" and
        // "0_10_200".
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            // calUserOrgs puts a list for every index, so this is never null; an empty list simply
            // adds no rows for that param.
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject permUserRole = SYS_USER_ROLE_HELPER.generateEmptyDynamicObject();
                String sysUserRoleIdKey = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                // The id is taken from the map built from the same ranges in the same order, so
                // the key always resolves to the pre-generated id.
                permUserRole.set("id", sysUserRoleIdMap.get(sysUserRoleIdKey));
                permUserRole.set("user", permFileUserMap.get(param.getPermFileId()));
                permUserRole.set("org", orgRangeBean.getOrgId());
                permUserRole.set("role", param.getRoleId());
                permUserRole.set("includesuborg", orgRangeBean.getIncludeSub());
                // Every row written here is tagged with source "hr" and dimension type "bos_org".
                permUserRole.set("source", "hr");
                permUserRole.set("dimtype", "bos_org");

                // With validity disabled the start and end times are left unset, matching the
                // nulls that resetValidDate put into the params.
                if (enableValidateTime){
                    permUserRole.set("starttime", param.getValidStart());
                    permUserRole.set("endtime", param.getValidEnd());
                }

                permUserRoleColl.add(permUserRole);
            }
        }
        // All rows are saved in one call, so a failure leaves none of this batch written inside
        // the surrounding transaction.
        SYS_USER_ROLE_HELPER.save(permUserRoleColl);
    }

    /**
     * 保存到用户角色页面组织范围
     *
     * @param userRoleAssignParams 原始入参
     * @param userOrgRangeMap      key：原始入参的index,value:页面组织范围
     * @param sysUserRoleIdMap     key：原始入参的index_业务单元职能_组织，value：分配权限数据的主键id
     * @param userRoleRelatIdMap   key：原始入参的index value：用户角色关系表ID
     */
    private static void saveToUserRole(List<UserRoleAssignParam> userRoleAssignParams,
                                       Map<Integer, List<OrgRangeBean>> userOrgRangeMap,
                                       Map<String, String> sysUserRoleIdMap,
                                       Map<Integer, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userRoleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            // Walks the same ranges as saveToSysUserRole and rebuilds the same key, so each HR
            // row's userrolepf is exactly the id given to the platform row for that range.
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject userRoleDyna = USER_ROLE_HELPER.generateEmptyDynamicObject();
                userRoleDyna.set("org", orgRangeBean.getOrgId());
                userRoleDyna.set("includesuborg", orgRangeBean.getIncludeSub());
                // Index idx in the relation-id map corresponds to the param at the same list
                // position.
                userRoleDyna.set("userrolerealt", userRoleRelatIdMap.get(idx));
                String sysUserRoleIdKey = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                userRoleDyna.set("userrolepf", sysUserRoleIdMap.get(sysUserRoleIdKey));
                userRoleDyna.set("bucafunc", orgRangeBean.getBucaFuncId());
                userRoleColl.add(userRoleDyna);
            }
        }
        USER_ROLE_HELPER.save(userRoleColl);
    }

    /**
     * key：原始入参的index,value:页面组织范围
     *
     * @param userRoleAssignParams 原始入参
     * @return 返回Key:原始入参的Index,value:页面组织范围
     */
    private static Map<Integer, List<OrgRangeBean>> calUserOrgs(List<UserRoleAssignParam> userRoleAssignParams) {
        //查询非自定义数据的角色组织范围
        Set<String> keepSameRoles = userRoleAssignParams.stream()
                .filter(param -> !param.isCustomData())
                .map(UserRoleAssignParam::getRoleId).collect(Collectors.toSet());

        // Role org ranges are read only for roles used by non-custom params; custom params carry
        // their own ranges.
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("hrbucafunc,role,org.id,containssub",
                new QFilter[]{new QFilter("role", "in", keepSameRoles)});
        // Every role starts with an empty list, so a role with no "hrcs_rolebu" rows still maps to
        // an empty list rather than null.
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = Maps.newHashMapWithExpectedSize(keepSameRoles.size());
        keepSameRoles.forEach(roleId -> roleOrgRangeMap.put(roleId, Lists.newArrayListWithExpectedSize(16)));
        for (DynamicObject roleBuDyna : roleBuDynaArr) {
            String roleId = roleBuDyna.getString("role");
            OrgRangeBean orgRangeBean = new OrgRangeBean(roleBuDyna.getLong("hrbucafunc"),
                    roleBuDyna.getLong("org.id"), roleBuDyna.getBoolean("containssub"));
            // The query only returns rows whose role is in keepSameRoles, so the lookup always
            // finds a seeded list.
            roleOrgRangeMap.get(roleId).add(orgRangeBean);
        }

        Map<Integer, List<OrgRangeBean>> userOrgRangeMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            List<OrgRangeBean> userOrgRanges = Lists.newArrayListWithExpectedSize(16);
            // Custom params get one range per (bucaId, org) pair from their own data. For example,
            // bucaId 5 with orgs {100=true, 200=false} gives (5,100,true) and (5,200,false).
            if (param.isCustomData()) {
                //自定义权限数据
                Map<Long, UserBucaPermDataParam> bucaPermData = param.getDataRangeParam().getBucaPermData();
                for (UserBucaPermDataParam bucaPermDataParam : bucaPermData.values()) {
                    Long bucaId = bucaPermDataParam.getBucaId();
                    for (Map.Entry<Long, Boolean> orgEntry : bucaPermDataParam.getOrgInfos().entrySet()) {
                        OrgRangeBean orgRangeBean = new OrgRangeBean(bucaId, orgEntry.getKey(), orgEntry.getValue());
                        userOrgRanges.add(orgRangeBean);
                    }
                }
            } else {
                // Params with the same role share this one list object; the callers only read it.
                userOrgRanges = roleOrgRangeMap.get(param.getRoleId());
            }
            // Keys are list indexes 0..size-1, which every later loop relies on.
            userOrgRangeMap.put(idx, userOrgRanges);
        }
        return userOrgRangeMap;
    }

    private static void saveToUserRoleRelat(List<UserRoleAssignParam> userRoleAssignParams,
                                            Map<Integer, Long> userRoleRelatIdMap,
                                            Map<Long, Long> permFileUserMap,
                                            boolean enableValidateTime) {
        // Inserts one new relation row per param, using the id generated for its index.
        DynamicObjectCollection userRoleRelatColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long permFileId = param.getPermFileId();
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            DynamicObject userRoleRelatDyna = USER_ROLE_RELAT_HELPER.generateEmptyDynamicObject();
            userRoleRelatDyna.set("id", userRoleRelatId);
            userRoleRelatDyna.set("permfile", permFileId);
            userRoleRelatDyna.set("user", permFileUserMap.get(permFileId));
            userRoleRelatDyna.set("role", param.getRoleId());
            // The custom flag is stored as the string "1" or "0".
            userRoleRelatDyna.set("customenable", param.isCustomData() ? "1" : "0");
            //有效期
            if (enableValidateTime){
                userRoleRelatDyna.set("validstart", param.getValidStart());
                userRoleRelatDyna.set("validend", param.getValidEnd());
            }
            //增加创建时间、创建人、修改时间、修改人
            Date now = new Date();
            userRoleRelatDyna.set("createtime", now);
            userRoleRelatDyna.set("creator", param.getCreatorId());
            userRoleRelatDyna.set("modifytime", now);
            userRoleRelatDyna.set("modifier", param.getCreatorId());
            AssignSource assignSource = param.getAssignSource();
            String sourceType = assignSource.getSourceType();
            // The "1" default only steers the branch choice below; the stored sourcetype is read
            // from the AssignSource again.
            if (HRStringUtils.isEmpty(sourceType)) {
                sourceType = "1";
            }
            //分配来源，单据 ID 、分配来源类型
            userRoleRelatDyna.set("sourcetype", assignSource.getSourceType());
            // Type "3" stores the init record id and type "4" the scheme id; any other type stores
            // neither. For example, type "4" with scheme 77 sets scheme=77 and leaves initrecord
            // unset.
            if (HRStringUtils.equals(sourceType, "3")) {
                userRoleRelatDyna.set("initrecord", assignSource.getInitRecordId());
            } else if (HRStringUtils.equals(sourceType, "4")) {
                userRoleRelatDyna.set("scheme", assignSource.getSchemeId());
            }
            userRoleRelatColl.add(userRoleRelatDyna);
        }
        USER_ROLE_RELAT_HELPER.save(userRoleRelatColl);
    }

    private static void updateToUserRoleRelat(List<UserRoleAssignParam> userRoleAssignParams,
                                              Map<Integer, Long> userRoleRelatIdMap,
                                              Map<Long, Long> permFileUserMap,
                                              boolean enableValidateTime) {
        List<Long> userRoleRelateIds = userRoleAssignParams.stream().map(param ->
                param.getUserRoleAssignParamBefore().getAssignSource().getRelateId()).collect(Collectors.toList());
        // Loads the existing relation rows so only chosen fields are changed; permfile, user, role
        // and creation fields keep their stored values.
        DynamicObject[] dynamicObjectsInDb = USER_ROLE_RELAT_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("id", "in", userRoleRelateIds)
        });
        //Map<RelateId,Param>
        Map<Long, UserRoleAssignParam> assignParamMap = Maps.newHashMapWithExpectedSize(16);
        // Maps each existing relation id to its new param; if two params name the same relation
        // id, the later one wins.
        for (UserRoleAssignParam assignParam : userRoleAssignParams) {
            assignParamMap.put(assignParam.getUserRoleAssignParamBefore().getAssignSource().getRelateId(), assignParam);
        }
        for (DynamicObject userRoleRelatDyna : dynamicObjectsInDb) {
            Long relatId = userRoleRelatDyna.getLong("id");
            UserRoleAssignParam param = assignParamMap.get(relatId);
            userRoleRelatDyna.set("customenable", param.isCustomData() ? "1" : "0");
            // With validity disabled the stored dates are left as they were rather than cleared.
            if (enableValidateTime) {
                userRoleRelatDyna.set("validstart", param.getValidStart());
                userRoleRelatDyna.set("validend", param.getValidEnd());
            }
            //更新修改时间、修改人
            Date now = new Date();
            userRoleRelatDyna.set("modifytime", now);
            userRoleRelatDyna.set("modifier", param.getCreatorId());
            AssignSource assignSource = param.getAssignSource();
            String sourceType = assignSource.getSourceType();
            if (HRStringUtils.isEmpty(sourceType)) {
                sourceType = "1";
            }
            //分配来源，单据 ID 、分配来源类型
            userRoleRelatDyna.set("sourcetype", assignSource.getSourceType());
            if (HRStringUtils.equals(sourceType, "3")) {
                userRoleRelatDyna.set("initrecord", assignSource.getInitRecordId());
            } else if (HRStringUtils.equals(sourceType, "4")) {
                userRoleRelatDyna.set("scheme", assignSource.getSchemeId());
            }
        }
        // update writes back the loaded rows instead of inserting new ones.
        USER_ROLE_RELAT_HELPER.update(dynamicObjectsInDb);
    }

    private static void saveToUserField(List<UserRoleAssignParam> userRoleAssignParams,
                                        Map<Integer, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userFieldColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            List<EntityFieldPermParam> fieldPermParams = param.getDataRangeParam().getFieldPermParams();
            // A param with no field permissions adds nothing and creates no header row.
            if (CollectionUtils.isEmpty(fieldPermParams)) {
                continue;
            }
            // Headers are grouped by app and entity within one param only, because the map is
            // rebuilt per param; two params on the same entity get two headers.
            Map<String, DynamicObject> entityFieldDynaMap = Maps.newHashMapWithExpectedSize(16);
            Date now = new Date();
            for (EntityFieldPermParam userFieldParam : fieldPermParams) {
                // For example, app "a1" and entity "e1" give the key "a1_e1"; all fields of that
                // pair land as rows under one header.
                String key = joinToKey(userFieldParam.getAppId(), userFieldParam.getEntityNumber());
                DynamicObject entityFieldDyna = entityFieldDynaMap.get(key);
                if (Objects.isNull(entityFieldDyna)) {
                    //先创建主表
                    entityFieldDyna = USER_FIELD_HELPER.generateEmptyDynamicObject();
                    entityFieldDyna.set("userrolerealt", userRoleRelatId);
                    entityFieldDyna.set("app", userFieldParam.getAppId());
                    entityFieldDyna.set("entitytype", userFieldParam.getEntityNumber());
                    //增加创建时间、创建人、修改时间、修改人
                    entityFieldDyna.set("createtime", now);
                    entityFieldDyna.set("creator", param.getCreatorId());
                    entityFieldDyna.set("modifytime", now);
                    entityFieldDyna.set("modifier", param.getCreatorId());
                    entityFieldDynaMap.put(key, entityFieldDyna);
                    userFieldColl.add(entityFieldDyna);
                }
                DynamicObjectCollection dataRuleEntryColl = entityFieldDyna.getDynamicObjectCollection("entryentity");
                DynamicObject entryRow = dataRuleEntryColl.addNew();
                entryRow.set("fieldname", userFieldParam.getPropKey());
                //是否可读+是否禁读=true
                entryRow.set("isbanread", !userFieldParam.isCanRead());
                //是否可写+是否禁写=true
                entryRow.set("isbanwrite", !userFieldParam.isCanWrite());
            }
        }
        // Headers from all params are saved together in one call.
        USER_FIELD_HELPER.save(userFieldColl);
    }

    private static void saveToUserDataRule(List<UserRoleAssignParam> userRoleAssignParams,
                                           Map<Integer, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userDataRuleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            List<EntityDataRuleParam> dataRuleParams = param.getDataRangeParam().getDataRuleParams();
            List<EntityBdDataRuleParam> bdDataRuleParams = param.getDataRangeParam().getBdDataRuleParams();
            // Ordinary rules and base-data rules share this map, so a pair present in both lists
            // gets one header holding rows in both entry collections.
            Map<String, DynamicObject> entityDataRuleDynaMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObject entityDataRuleDyna;
            Date now = new Date();
            if (CollectionUtils.isNotEmpty(dataRuleParams)) {
                for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
                    // Rows for the same app/entity key, for example "a1_e1", are appended to the
                    // existing header instead of creating a second one.
                    String key = joinToKey(dataRuleParam.getAppId(), dataRuleParam.getEntityNumber());
                    entityDataRuleDyna = entityDataRuleDynaMap.get(key);
                    if (Objects.isNull(entityDataRuleDyna)) {
                        //先创建主表
                        entityDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();
                        entityDataRuleDyna.set("userrolerelate", userRoleRelatId);
                        entityDataRuleDyna.set("app", dataRuleParam.getAppId());
                        entityDataRuleDyna.set("entitytype", dataRuleParam.getEntityNumber());
                        //增加创建时间、创建人、修改时间、修改人
                        entityDataRuleDyna.set("createdatefield", now);
                        entityDataRuleDyna.set("createrfield", param.getCreatorId());
                        entityDataRuleDyna.set("modifydatefield", now);
                        entityDataRuleDyna.set("modifierfield", param.getCreatorId());
                        entityDataRuleDynaMap.put(key, entityDataRuleDyna);
                        userDataRuleColl.add(entityDataRuleDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityDataRuleDyna.getDynamicObjectCollection("dataruleentry");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    entryRow.set("permitem", dataRuleParam.getPermItemId());
                    entryRow.set("datarule", dataRuleParam.getDataRuleId());
                }
            }
            // Base-data rules reuse any header already made above for the same key, and only
            // create one when it is missing.
            if (CollectionUtils.isNotEmpty(bdDataRuleParams)) {
                for (EntityBdDataRuleParam bdDataRuleParam : bdDataRuleParams) {
                    String key = joinToKey(bdDataRuleParam.getAppId(), bdDataRuleParam.getEntityNumber());
                    entityDataRuleDyna = entityDataRuleDynaMap.get(key);
                    if (Objects.isNull(entityDataRuleDyna)) {
                        //先创建主表
                        entityDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();
                        entityDataRuleDyna.set("userrolerelate", userRoleRelatId);
                        entityDataRuleDyna.set("app", bdDataRuleParam.getAppId());
                        entityDataRuleDyna.set("entitytype", bdDataRuleParam.getEntityNumber());
                        //增加创建时间、创建人、修改时间、修改人
                        entityDataRuleDyna.set("createdatefield", now);
                        entityDataRuleDyna.set("createrfield", param.getCreatorId());
                        entityDataRuleDyna.set("modifydatefield", now);
                        entityDataRuleDyna.set("modifierfield", param.getCreatorId());
                        entityDataRuleDynaMap.put(key, entityDataRuleDyna);
                        userDataRuleColl.add(entityDataRuleDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityDataRuleDyna.getDynamicObjectCollection("bddataruleentry");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    entryRow.set("propkey", bdDataRuleParam.getPropKey());
                    entryRow.set("propentnum", bdDataRuleParam.getPropEntityNumber());
                    entryRow.set("bddatarule", bdDataRuleParam.getDataRuleId());
                }
            }
        }
        // Unlike the dimension-group save, all data-rule headers are written in one final call.
        USER_DATARULE_HELPER.save(userDataRuleColl);
    }

    private static void saveToUserDimGroup(List<UserRoleAssignParam> userRoleAssignParams,
                                           Map<Integer, Long> userRoleRelatIdMap) {
        Date now = new Date();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            Map<Long, UserBucaPermDataParam> bucaPermDataMap = param.getDataRangeParam().getBucaPermData();
            // A null or empty business-unit map skips the param entirely, so it gets no
            // dimension-group rows.
            if (bucaPermDataMap == null || bucaPermDataMap.size() <= 0) {
                continue;
            }
            // Collected and saved per param, so each param's groups are written in a separate save
            // call.
            DynamicObjectCollection userRoleDimGrpColl = new DynamicObjectCollection();
            for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermDataMap.entrySet()) {
                Long bucaId = permDataEntry.getKey();
                UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                List<DimGroupParam> userDimGroupData = permDataParam.getUserDimGroupData();
                if (CollectionUtils.isEmpty(userDimGroupData)) {
                    continue;
                }
                // Each DimGroupParam becomes one header, with bucafunc taken from the outer map
                // key rather than from the group.
                for (DimGroupParam userDimGroupDatum : userDimGroupData) {
                    DynamicObject userRoleDimGrp = USER_ROLE_DIMGRP_HELPER.generateEmptyDynamicObject();
                    userRoleDimGrp.set("userrolerelat", userRoleRelatId);
                    userRoleDimGrp.set("bucafunc", bucaId);
                    //增加创建时间、创建人、修改时间、修改人
                    userRoleDimGrp.set("createtime", now);
                    userRoleDimGrp.set("creator", param.getCreatorId());
                    userRoleDimGrp.set("modifytime", now);
                    userRoleDimGrp.set("modifier", param.getCreatorId());
                    DynamicObjectCollection dimValueCollection = userRoleDimGrp.getDynamicObjectCollection("entry");
                    Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                    // One entry row per dimension value across all dimensions. For example, dim 1
                    // with [v1, v2] and dim 2 with [v3] give three rows.
                    for (Map.Entry<Long, List<DimValueParam>> dimValueEntry : dimValuesMap.entrySet()) {
                        Long dimId = dimValueEntry.getKey();
                        for (DimValueParam dimValueParam : dimValueEntry.getValue()) {
                            DynamicObject row = dimValueCollection.addNew();
                            row.set("dimension", dimId);
                            row.set("isall", dimValueParam.isAll());
                            row.set("structproject", dimValueParam.getStructProject());
                            row.set("admincontainssub", dimValueParam.isAdminContainsSub());
                            row.set("containssub", dimValueParam.isContainsSub());
                            row.set("dimval", dimValueParam.getDimVal());
                            row.set("valtype", dimValueParam.getValType());
                            row.set("dynacond", dimValueParam.getDynaCondId());
                        }
                    }
                    userRoleDimGrpColl.add(userRoleDimGrp);
                }
            }
            USER_ROLE_DIMGRP_HELPER.save(userRoleDimGrpColl);
        }
    }

    private static void saveToReUserDimGroup(List<UserRoleAssignParam> userRoleAssignParams,
                                             Map<Integer, Long> userRoleRelatIdMap) {
        Date now = new Date();
        // A single collection across all params, saved once after the loop.
        DynamicObjectCollection userRoleDimGrpColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            Map<Long, UserBucaPermDataParam> bucaPermDataMap = param.getDataRangeParam().getBucaPermData();
            if (bucaPermDataMap == null || bucaPermDataMap.size() <= 0) {
                continue;
            }
            for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermDataMap.entrySet()) {
                Long bucaId = permDataEntry.getKey();
                UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                List<DimGroupParam> dimGroupParamList = permDataParam.getUserExDimGroupData();
                if (CollectionUtils.isEmpty(dimGroupParamList)) {
                    continue;
                }
                for (DimGroupParam userDimGroupDatum : dimGroupParamList) {
                    DynamicObject userRoleDimGrp = USER_ROLE_RE_DIM_GRP_HELPER.generateEmptyDynamicObject();
                    userRoleDimGrp.set("userrolerelat", userRoleRelatId);
                    userRoleDimGrp.set("bucafunc", bucaId);
                    //增加创建时间、创建人、修改时间、修改人
                    userRoleDimGrp.set("createtime", now);
                    userRoleDimGrp.set("creator", param.getCreatorId());
                    userRoleDimGrp.set("modifytime", now);
                    userRoleDimGrp.set("modifier", param.getCreatorId());
                    DynamicObjectCollection dimValueCollection = userRoleDimGrp.getDynamicObjectCollection("entry");
                    Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                    for (Map.Entry<Long, List<DimValueParam>> dimValueEntry : dimValuesMap.entrySet()) {
                        Long dimId = dimValueEntry.getKey();
                        // Entry rows here carry only dimension, structure project, the two
                        // containment flags and the value.
                        for (DimValueParam dimValueParam : dimValueEntry.getValue()) {
                            DynamicObject row = dimValueCollection.addNew();
                            row.set("dimension", dimId);
                            row.set("structproject", dimValueParam.getStructProject());
                            row.set("admincontainssub", dimValueParam.isAdminContainsSub());
                            row.set("containssub", dimValueParam.isContainsSub());
                            row.set("dimval", dimValueParam.getDimVal());
                        }
                    }
                    userRoleDimGrpColl.add(userRoleDimGrp);
                }
            }
        }
        USER_ROLE_RE_DIM_GRP_HELPER.save(userRoleDimGrpColl);
    }

    /**
     * 生成Key为Index,Value为userRoleRelatId的Map
     *
     * @param userRoleAssignParams userRoleAssignParams
     * @return map
     */
    private static Map<Integer, Long> buildUserRoleRelatIdMap(List<UserRoleAssignParam> userRoleAssignParams) {
        Map<Integer, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        // Ids are drawn in one batch sized to the list, so the id at position idx belongs to the
        // param at index idx.
        long[] relatIds = ORM.create().genLongIds("hrcs_userrolerelat", userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            // The id is also written into the param's AssignSource, so the caller's params hold
            // the new relation id after the call.
            param.getAssignSource().setRelateId(relatIds[idx]);
            userRoleRelatIdMap.put(idx, relatIds[idx]);
        }
        return userRoleRelatIdMap;
    }

    /**
     * 更新场景，生成Key为Index,Value为userRoleRelatId的Map
     *
     * @param userRoleAssignParams userRoleAssignParams
     * @return map
     */
    private static Map<Integer, Long> buildUserRoleRelatIdMapByBefore(List<UserRoleAssignParam> userRoleAssignParams) {
        Map<Integer, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            // In the update path the existing relation id is reused and copied into the current
            // param's AssignSource.
            Long beforeRelatId = param.getUserRoleAssignParamBefore().getAssignSource().getRelateId();
            param.getAssignSource().setRelateId(beforeRelatId);
            userRoleRelatIdMap.put(idx, beforeRelatId);
        }
        return userRoleRelatIdMap;
    }

    /**
     * 获取系统权限表主键ID
     *
     * @param userRoleAssignParams userRoleAssignParams
     * @return map
     */
    private static Map<String, String> buildSysUserRoleIdMap(List<UserRoleAssignParam> userRoleAssignParams,
                                                             Map<Integer, List<OrgRangeBean>> userOrgRangeMap) {
        List<String> sysUserRoleIdMapKeys = Lists.newArrayListWithExpectedSize(16);
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            // Keys are built in param order and then range order; the id array below is sized to
            // the key count.
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                String key = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                sysUserRoleIdMapKeys.add(key);
            }
        }
        Map<String, String> sysUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMapKeys.size());
        String[] ids = ORM.create().genStringIds("perm_userrole", sysUserRoleIdMapKeys.size());
        // A duplicate key, such as one param listing the same bucaFunc and org twice, overwrites
        // the earlier entry, so both rows get the same id.
        for (int idx = 0; idx < sysUserRoleIdMapKeys.size(); idx++) {
            sysUserRoleIdMap.put(sysUserRoleIdMapKeys.get(idx), ids[idx]);
        }
        return sysUserRoleIdMap;
    }

    private static String joinToKey(Object... objects) {
        StringBuilder sb = new StringBuilder();
        // No arguments give "".
        if (objects.length < 1) {
            return sb.toString();
        }
        // The first element is turned into a string directly, so a null there throws; later nulls
        // are appended as "null". For example, (0, 10, 100) gives "0_10_100".
        sb.append(objects[0].toString());
        for (int idx = 1; idx < objects.length; idx++) {
            sb.append("_").append(objects[idx]);
        }
        return sb.toString();
    }

    private static void userAssignLicense(List<UserRoleAssignParam> userRoleAssignParams, Map<Long, Long> permFileUserMap) {
        LOGGER.info("roleAssignUserBatch user_assign_license start. userRoleAssignParams:{}", userRoleAssignParams);
        // License assignment depends only on the system parameter read here; when it is off, the
        // method returns without any call.
        if (!PermCheckUtil.getSysParamAutoAssignLicense()) {
            //未启用系统参数：自动分配许可
            LOGGER.info("roleAssignUserBatch user_assign_license end. system parameter [enablepermtolic] is false. Not need to assign license.");
            return;
        }
        Map<String, List<Long>> roleUserMap = Maps.newHashMapWithExpectedSize(16);
        for (UserRoleAssignParam userRoleAssignParam : userRoleAssignParams) {
            // Users are grouped by role. For example, (roleA, file1), (roleA, file2), (roleB,
            // file1) give roleA → [u1, u2] and roleB → [u1]; an unmapped file adds null.
            List<Long> userIds = roleUserMap.getOrDefault(userRoleAssignParam.getRoleId(), Lists.newArrayListWithExpectedSize(16));
            userIds.add(permFileUserMap.get(userRoleAssignParam.getPermFileId()));
            roleUserMap.put(userRoleAssignParam.getRoleId(), userIds);
        }
        for (Map.Entry<String, List<Long>> entry : roleUserMap.entrySet()) {
            String roleId = entry.getKey();
            List<Long> userIds = entry.getValue();
            // One app/entity lookup and one license call per role; each call's result is only
            // logged, never checked.
            Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
            Map<String, Object> assignLicenseResult = LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds, appEntityMap);
            LOGGER.info("roleAssignUserBatch user_assign_license. role:{},userIds:{},result:{}", roleId, userIds, assignLicenseResult);
        }
        LOGGER.info("roleAssignUserBatch user_assign_license end.");
    }

}
