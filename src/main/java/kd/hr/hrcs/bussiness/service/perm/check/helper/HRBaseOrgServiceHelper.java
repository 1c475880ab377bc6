/*
 * The values a role or an assignment grants on one dimension, under the HR BU function the entity
 * is checked with. A role (or assignment) without groups on the function has no key: it does not
 * restrict the dimension. Its groups are alternatives, so a group that does not name the dimension
 * grants all of it; otherwise the values of its groups add up. Exclusion groups
 * (hrcs_roleexdimgrp, hrcs_userroleexdimgrp) always add up.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Static helpers only; the include and exclude methods both resolve the checked function through
 * DimServiceWithCache.getCheckFuncIdWithCache from the app and entity, and role results are keyed
 * by role ID as a String while assignment results are keyed by relation ID as a Long.
 */
public class HRBaseOrgServiceHelper {

    /**
     * 角色在维度上的包含值，键为角色ID
     */
    public static Map<String, List<DimValue>> getRoleDimValue(List<UserRoleInfo> userRoleInfos, String appId,
            String entityNumber, Long dimId) {
        // Collecting into a set means several assignments of one role lead to one lookup and one
        // shared key in the result.
        Set<String> roleIds = userRoleInfos.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // Only dimId is asked for, so every group in the returned map is judged against that
        // single dimension by includeValues.
        return includeValues(DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds,
                DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber), Collections.singleton(dimId)), dimId);
    }

    /**
     * 用户角色分配在维度上的包含值，键为分配关系ID
     */
    public static Map<Long, List<DimValue>> getUserRoleDimValue(List<UserRoleInfo> userRoleInfos, String appId,
            String entityNumber, Long dimId) {
        // Relation IDs are unique per assignment, so unlike the role variant each assignment gets
        // its own key.
        Set<Long> relatIds = userRoleInfos.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        return includeValues(DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relatIds,
                DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber), Collections.singleton(dimId)), dimId);
    }

    /**
     * 角色在维度上的例外值，键为角色ID
     */
    public static Map<String, List<DimValue>> getRoleExDimValue(List<UserRoleInfo> userRoleInfos, String appId,
            String entityNumber, Long dimId) {
        Set<String> roleIds = userRoleInfos.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // The key extractor reads role.id as a String so these keys line up with the keys of
        // getRoleDimValue for the same roles.
        return excludeValues("hrcs_roleexdimgrp", "role", roleIds, appId, entityNumber, dimId,
                row -> row.getString("role.id"));
    }

    /**
     * 用户角色分配在维度上的例外值，键为分配关系ID
     */
    public static Map<Long, List<DimValue>> getUserRoleExDimValue(List<UserRoleInfo> userRoleInfos, String appId,
            String entityNumber, Long dimId) {
        Set<Long> relatIds = userRoleInfos.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // userrolerelat.id is read as a Long so the keys line up with getUserRoleDimValue.
        return excludeValues("hrcs_userroleexdimgrp", "userrolerelat", relatIds, appId, entityNumber, dimId,
                row -> row.getLong("userrolerelat.id"));
    }

    /**
     * 角色的组织团队维度规则，无则不在其中
     */
    public static Map<String, RoleRuleInfo> getRoleOrgTeamDim(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        Map<String, RoleRuleInfo> orgTeamDims = new HashMap<>(roleDimPropRelat.size());
        // Only the first org team rule in each role's list is kept; a role whose list has none, or
        // is empty, gets no entry.
        roleDimPropRelat.forEach((roleId, rules) -> rules.stream()
                .filter(rule -> HRStringUtils.equals("orgteam", rule.getDimensionType())).findFirst()
                .ifPresent(rule -> orgTeamDims.put(roleId, rule)));
        return orgTeamDims;
    }

    /**
     * Example for one owner: groups A {dimId: [v1, v2]} and B {dimId: [v3]} give [v1, v2, v3]; if
     * B has no entry for dimId the result is the single all value and v1, v2 are dropped. An owner
     * with an empty group list gets an empty list, which PermTreeDimServiceHelper.isContainAll
     * also reads as all.
     */
    private static <K> Map<K, List<DimValue>> includeValues(Map<K, List<DimValueGroup>> groupMap, Long dimId) {
        Map<K, List<DimValue>> values = new HashMap<>(groupMap.size());
        groupMap.forEach((owner, groups) -> {
            List<DimValue> ownerValues = new ArrayList<>();
            for (DimValueGroup group : groups) {
                List<DimValue> groupValues = group.getDimValuesMap().get(dimId);
                if (groupValues == null) {
                    // The list is replaced rather than appended to, and the loop stops, because
                    // one unrestricted group makes the others irrelevant; a fresh ArrayList keeps
                    // the result modifiable.
                    ownerValues = new ArrayList<>(Collections.singletonList(new DimValue(true)));
                    break;
                }
                ownerValues.addAll(groupValues);
            }
            values.put(owner, ownerValues);
        });
        return values;
    }

    /**
     * owners is a wildcard set because roles pass String IDs and relations pass Long IDs; the
     * owner function turns each fetched row into the map key.
     */
    private static <K> Map<K, List<DimValue>> excludeValues(String entity, String ownerField, Set<?> owners,
            String appId, String entityNumber, Long dimId, Function<DynamicObject, K> owner) {
        Map<K, List<DimValue>> values = new HashMap<>();
        // Unlike includeValues, a group without dimId is skipped instead of meaning all, and an
        // owner whose groups never name dimId gets no key rather than an empty list.
        DataRangeServiceHelperWithCache.dimGroups(entity, ownerField, owners, DimServiceWithCache.getCheckFuncIdWithCache(
                appId, entityNumber), Collections.singleton(dimId), owner).forEach((key, groups) -> groups.stream()
                .filter(group -> group.getDimValuesMap().containsKey(dimId))
                .forEach(group -> values.computeIfAbsent(key, k -> new ArrayList<>()).addAll(group.getDimValuesMap().get(dimId))));
        return values;
    }
}
