/*
 * Computes the organizations a user may access for one entity property by combining the user's
 * roles, per-user customized dimension values and exclusion values. calAuthorizedOrgTeamsResult
 * loads the roles and their rule info. It returns an all-organization result when there are no
 * roles or when any role lacks an organization dimension. Otherwise it loads included and excluded
 * dimension values at role level and user-role level. For each user role it asks
 * HRBaseOrgStructureServiceHelper for grouped org ids, removes exclusions with doSubtract,
 * optionally intersects the role and user results with doIntersection, and appends the outcome to
 * one list per structure project through mergeToResult.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 组织数据权限基础类
 */
public class HROrgTeamServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HROrgTeamServiceHelper.class);

    /**
     * bsedTime and bsledTime are passed unchanged as the effective start and end dates to every
     * grouped query. The no-role exit uses the constructor with true, while the later
     * all-organization exits use AuthorizedOrgTeamResult.allOrg().
     */
    public static AuthorizedOrgTeamResult calAuthorizedOrgTeamsResult(Long userId, String appId, String entityNum, String permItemId, String propKey
        , String methodSource, Date bsedTime, Date bsledTime) {

        // 根据userId读取UserRole
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo userRoleInfoList:{}", userRoleInfoList);
        // 没有角色则返回全部组织
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo roleList is empty,return all.");
            return new AuthorizedOrgTeamResult(true);
        }
        // 获取校验的功能
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        // 根据RoleId读取权限
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, propKey);

        // 过滤掉角色和维度
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        // 获取角色对应的组织维度
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        // 无属性关系直接返回所有组织
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleDimIdRelat is null,return all.");
            return AuthorizedOrgTeamResult.allOrg();
        }
        Long targetDimId = null;
        // The keys of this map fix both the result keys and the structures every calculation
        // covers; each value is the structure that key depends on.
        Map<Long, Long> structProjectMap = OrgTeamStructProjectServiceHelper.queryStructDependMapFromHaos(entityNum, propKey);
        // The loop returns all organizations as soon as one role has no organization dimension.
        // Otherwise targetDimId ends as the dimension id of the last role iterated, and that
        // single id is used for all four value lookups below.
        for (String roleId : roleIds) {
            // 该角色没有维度权限,则等同于该角色组没有维度权限,返回全组织
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleId:{}  donot relate dimension,return all.", roleId);
                return AuthorizedOrgTeamResult.allOrg();
            }
            targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
        }
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        // One dynaCondMap serves both conversions, so role-level and user-role-level values are
        // converted for userId against the same conditions.
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        roleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, "long", dynaCondMap);
        userRoleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, "long", dynaCondMap);

        // Exclusion values are read without the dynamic condition conversion applied to the
        // included values.
        Map<String, List<DimValue>> roleExDimValueMap = HRBaseOrgServiceHelper.getRoleExDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        Map<Long, List<DimValue>> userRoleExDimValueMap = HRBaseOrgServiceHelper.getUserRoleExDimValue(userRoleInfoList, appId, entityNum, targetDimId);

        // Every structure starts with an empty list, so the result has a key per structure even
        // when no role grants anything; mergeToResult only fills these keys.
        Map<Long, List<Long>> hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(16);
        for (Long structProjectId : structProjectMap.keySet()) {
            hasPermOrgTeamMap.put(structProjectId, Lists.newArrayListWithExpectedSize(16));
        }
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Set<Long> structIds = structProjectMap.keySet();
            // There are three cases by the custom and intersection flags. Custom with intersection
            // intersects the role and user results. Custom without intersection uses only the
            // user's values. Everything else uses only the role's values.
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                List<DimValue> dimValues1 = roleDimValueMap.get(userRoleInfo.getRoleId());
                Map<Long, Set<Long>> structValueMap1 = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues1,bsedTime, bsledTime);
                List<DimValue> exDimValues1 = roleExDimValueMap.get(userRoleInfo.getRoleId());
                Map<Long, Set<Long>> exStructValueMap1 = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, exDimValues1, bsedTime, bsledTime);
                // A null value list makes the grouped query return an empty map, so a missing
                // exclusion removes nothing and a missing inclusion yields empty sets.
                Map<Long, Set<Long>> roleStructValueMap = doSubtract(structIds, structValueMap1, exStructValueMap1);

                List<DimValue> dimValues2 = userRoleDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> structValueMap2 = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues2, bsedTime, bsledTime);
                List<DimValue> exDimValues2 = userRoleExDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> exStructValueMap2 = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, exDimValues2, bsedTime, bsledTime);
                Map<Long, Set<Long>> userStructValueMap = doSubtract(structIds, structValueMap2, exStructValueMap2);
                // 如果角色维度无数据则都用单个员工的维度
                if (CollectionUtils.isEmpty(dimValues1)) {
                    mergeToResult(hasPermOrgTeamMap, userStructValueMap);
                    continue;
                }
                // 如果员工维度无数据则都用角色的维度
                if (CollectionUtils.isEmpty(dimValues2)) {
                    mergeToResult(hasPermOrgTeamMap, roleStructValueMap);
                    continue;
                }
                // Reached only when both sides have values; for example, role {1,2,3} and user
                // {2,3,4} on one structure give {2,3}.
                Map<Long, Set<Long>> intersectionResult = doIntersection(structProjectMap.keySet(), roleStructValueMap, userStructValueMap);
                mergeToResult(hasPermOrgTeamMap, intersectionResult);
            }
            // 修改单个员工的，则该员工角色下所有角色维度都用修改后的即可
            else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                List<DimValue> dimValues = userRoleDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> structValueMap = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues, bsedTime, bsledTime);
                List<DimValue> exDimValues = userRoleExDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> exStructValueMap = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, exDimValues, bsedTime, bsledTime);
                Map<Long, Set<Long>> userStructValueMap = doSubtract(structIds, structValueMap, exStructValueMap);
                mergeToResult(hasPermOrgTeamMap, userStructValueMap);
            }
            // 其他不管是本身修改的还是不定制的都用角色的维度即可
            else {
                List<DimValue> dimValues = roleDimValueMap.get(userRoleInfo.getRoleId());
                Map<Long, Set<Long>> structValueMap = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues, bsedTime, bsledTime);
                List<DimValue> exDimValues = roleExDimValueMap.get(userRoleInfo.getRoleId());
                Map<Long, Set<Long>> exStructValueMap = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, exDimValues, bsedTime, bsledTime);
                Map<Long, Set<Long>> roleStructValueMap = doSubtract(structIds, structValueMap, exStructValueMap);
                mergeToResult(hasPermOrgTeamMap, roleStructValueMap);
            }
        }
        // false marks a restricted result. The lists are appended per user role, so an id granted
        // by two roles appears twice.
        return new AuthorizedOrgTeamResult(false, hasPermOrgTeamMap);
    }

    /**
     * For each structure, removes the excluded ids from the included set. That set is changed in
     * place and placed in the result, so the input map shares it. For example, included {1,2,3}
     * and excluded {2} give {1,3}, while no excluded entry leaves {1,2,3}.
     */
    private static Map<Long, Set<Long>> doSubtract(Set<Long> structIds, Map<Long, Set<Long>> structValueMap1, Map<Long, Set<Long>> structValueMap2) {
        Map<Long, Set<Long>> subtractResult = Maps.newHashMapWithExpectedSize(structIds.size());
        for (Long structId : structIds) {
            Set<Long> idLists1 = structValueMap1.get(structId);
            if (CollectionUtils.isEmpty(idLists1)) {
                subtractResult.put(structId, Sets.newHashSetWithExpectedSize(0));
                continue;
            }
            idLists1.removeAll(structValueMap2.getOrDefault(structId, Sets.newHashSet()));
            subtractResult.put(structId, idLists1);
        }
        return subtractResult;
    }

    /**
     * Keeps only ids present in both maps; a structure missing from the second map ends empty. As
     * in doSubtract, the first map's set is changed in place and reused.
     */
    private static Map<Long, Set<Long>> doIntersection(Set<Long> structIds, Map<Long, Set<Long>> structValueMap1, Map<Long, Set<Long>> structValueMap2) {
        Map<Long, Set<Long>> intersectionResult = Maps.newHashMapWithExpectedSize(structIds.size());
        for (Long structId : structIds) {
            Set<Long> idLists1 = structValueMap1.get(structId);
            if (CollectionUtils.isEmpty(idLists1)) {
                intersectionResult.put(structId, Sets.newHashSetWithExpectedSize(0));
                continue;
            }
            idLists1.retainAll(structValueMap2.getOrDefault(structId, Sets.newHashSet()));
            intersectionResult.put(structId, idLists1);
        }
        return intersectionResult;
    }

    /**
     * Iterates the result's keys, so structures absent from hasPermOrgTeamMap are ignored, and
     * List.addAll keeps duplicates.
     */
    private static void mergeToResult(Map<Long, List<Long>> hasPermOrgTeamMap, Map<Long, Set<Long>> structValueMap) {
        for (Map.Entry<Long, List<Long>> entry : hasPermOrgTeamMap.entrySet()) {
            Set<Long> set = structValueMap.get(entry.getKey());
            if (!CollectionUtils.isEmpty(set)) {
                entry.getValue().addAll(set);
            }
        }
    }

}
