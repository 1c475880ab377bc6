/*
 * Data ranges of roles and of assignments, cached in the permission cache
 * (HRPermCacheMgr.PERM_CACHE). Role side: data rules (hrcs_roledatarule, entry roledataruleentry),
 * dimension groups (hrcs_roledimgrp). Assignment side, as RoleAssignService writes it: data rules
 * (hrcs_userdatarule, entry dataruleentry), dimension groups (hrcs_userroledimgrp). Callers get
 * copies they may change.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * Cached lookups are keyed by kind and sorted arguments; a miss loads from the rule tables, and
 * every call returns a copy.
 */
public class DataRangeServiceHelperWithCache {

    /**
     * Permission-item rules: entry rows match on permitem.id and yield datarule.id.
     */
    private static final String[] PERM_ITEM_RULE = {"permitem.id", "datarule.id"};

    /**
     * 角色在实体权限项上的数据规则
     */
    public static Map<String, List<String>> queryRoleDataRuleWithCache(Set<String> roleIds, String appId,
            String entityNum, String permItemId) {
        // For roles {"2","1"}, app a, entity e and item p the key is "roledatarule|[1, 2]|a|e|p",
        // so set order does not matter.
        return cached(key("roledatarule", roleIds, appId, entityNum, permItemId), () -> dataRules("hrcs_roledatarule",
                "role", roleIds, "roledataruleentry", appId, entityNum, PERM_ITEM_RULE, permItemId, row -> row.getString("role.id")));
    }

    /**
     * 用户角色分配在实体权限项上的数据规则
     */
    public static Map<Long, List<String>> queryUserDataRuleWithCache(Set<Long> relatIds, String appId, String entityNum,
            String permItemId) {
        // Same scheme keyed by assignment ids, whose rules sit in the dataruleentry entry.
        return cached(key("userdatarule", relatIds, appId, entityNum, permItemId), () -> dataRules("hrcs_userdatarule",
                "userrolerelate", relatIds, "dataruleentry", appId, entityNum, PERM_ITEM_RULE, permItemId, row -> row.getLong("userrolerelate.id")));
    }

    /**
     * 角色在职能下的维度值组，仅含给定维度
     */
    public static Map<String, List<DimValueGroup>> getRoleDimValGroupWithCache(Set<String> roleIds, Long funcId,
            Set<Long> dimIds) {
        // cached copies only the maps and lists, so copyGroups also copies the groups and values
        // before the caller gets them.
        return copyGroups(cached(key("roledimgrp", roleIds, funcId, dimIds), () -> dimGroups("hrcs_roledimgrp", "role",
                roleIds, funcId, dimIds, row -> row.getString("role.id"))));
    }

    /**
     * 用户角色分配在职能下的维度值组，仅含给定维度
     */
    public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroupWithCache(Set<Long> relatIds, Long funcId,
            Set<Long> dimIds) {
        return copyGroups(cached(key("userroledimgrp", relatIds, funcId, dimIds), () -> dimGroups("hrcs_userroledimgrp",
                "userrolerelat", relatIds, funcId, dimIds, row -> row.getLong("userrolerelat.id"))));
    }

    /**
     * Owners and any Set argument go through TreeSet so that equal sets give one key; their
     * elements must be non-null and mutually comparable, or TreeSet throws. A null scalar argument
     * appears as "null".
     */
    private static String key(String kind, Set<?> owners, Object... args) {
        StringBuilder key = new StringBuilder(kind).append('|').append(new TreeSet<>(owners));
        for (Object arg : args) {
            key.append('|').append(arg instanceof Set ? new TreeSet<>((Set<?>) arg) : arg);
        }
        return key.toString();
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, List<V>> cached(String key, Supplier<Map<K, List<V>>> loader) {
        IHRAppCache cache = HRAppCache.get(HRPermCacheMgr.PERM_CACHE);
        // A null read counts as a miss; an empty map is stored as it is, so an empty result is
        // cached as well.
        Map<K, List<V>> value = cache.get(key, Map.class);
        if (value == null) {
            value = loader.get();
            cache.put(key, value);
        }
        // A fresh map and fresh lists over the same elements, so callers may add or remove entries
        // without changing the value held under the key.
        Map<K, List<V>> copy = new HashMap<>(value.size());
        value.forEach((owner, list) -> copy.put(owner, new ArrayList<>(list)));
        return copy;
    }

    /**
     * 数据规则：实体规则头（按 ownerField 归属、app、entitytype）分录中 matchField 等于 matchValue 的行的 ruleField
     */
    public static <K> Map<K, List<String>> dataRules(String entity, String ownerField, Set<?> owners, String entryKey,
            String appId, String entityNum, String[] matchAndRuleField, String matchValue, Function<DynamicObject, K> owner) {
        Map<K, List<String>> rules = new HashMap<>();
        // Headers must match an owner, the app and the entity; their entry rows are then scanned
        // in memory.
        for (DynamicObject header : new HRBaseServiceHelper(entity).query(ownerField + ",app,entitytype," + entryKey,
                new QFilter[]{new QFilter(ownerField, "in", owners), new QFilter("app", "=", appId),
                        new QFilter("entitytype", "=", entityNum)})) {
            for (DynamicObject row : header.getDynamicObjectCollection(entryKey)) {
                // matchValue must not be null. For example, rows (item p, rule 7) and (item q,
                // rule 8) with matchValue p give [7].
                if (matchValue.equals(row.getString(matchAndRuleField[0]))) {
                    // Owners with no matching row get no key rather than an empty list; several
                    // headers of one owner merge into one list.
                    rules.computeIfAbsent(owner.apply(header), k -> new ArrayList<>()).add(row.getString(matchAndRuleField[1]));
                }
            }
        }
        return rules;
    }

    /**
     * 维度值组：归属于 owners 的、职能下的维度组（每组只含给定维度）
     */
    public static <K> Map<K, List<DimValueGroup>> dimGroups(String entity, String ownerField, Set<?> owners, Long funcId,
            Set<Long> dimIds, Function<DynamicObject, K> owner) {
        Map<K, List<DimValueGroup>> groups = new HashMap<>();
        // Reads the owners' headers under the given HR BU function.
        for (DynamicObject header : new HRBaseServiceHelper(entity).query(ownerField + ",bucafunc,entry",
                new QFilter[]{new QFilter(ownerField, "in", owners), new QFilter("bucafunc", "=", funcId)})) {
            // Each header becomes one group even when none of its rows is on a requested
            // dimension; such a group is empty.
            DimValueGroup group = new DimValueGroup();
            for (DynamicObject row : header.getDynamicObjectCollection("entry")) {
                long dimId = row.getLong("dimension.id");
                // Rows on dimensions outside dimIds are dropped.
                if (dimIds.contains(dimId)) {
                    group.getDimValuesMap().computeIfAbsent(dimId, k -> new ArrayList<>()).add(toDimValue(row));
                }
            }
            groups.computeIfAbsent(owner.apply(header), k -> new ArrayList<>()).add(group);
        }
        return groups;
    }

    /**
     * 维度值组的分录行转为维度值
     */
    public static DimValue toDimValue(DynamicObject row) {
        // An all-values row carries no value text, sub flag, structure project or condition.
        if (row.getBoolean("isall")) {
            return new DimValue(true);
        }
        DimValue dimValue = new DimValue(false, row.getString("dimval"), row.getBoolean("containssub"), false);
        // An empty reference gives null here instead of an id.
        dimValue.setStructProjectId(row.get("structproject") == null ? null : row.getLong("structproject.id"));
        dimValue.setValType(row.getString("valtype"));
        dimValue.setDynaCondId(row.get("dynacond") == null ? null : row.getLong("dynacond.id"));
        return dimValue;
    }

    /**
     * Deep copy: new maps, lists and groups, with each value passed through its copy method.
     */
    private static <K> Map<K, List<DimValueGroup>> copyGroups(Map<K, List<DimValueGroup>> groups) {
        Map<K, List<DimValueGroup>> copy = new HashMap<>(groups.size());
        groups.forEach((owner, list) -> {
            List<DimValueGroup> copiedGroups = new ArrayList<>(list.size());
            for (DimValueGroup group : list) {
                DimValueGroup copiedGroup = new DimValueGroup();
                group.getDimValuesMap().forEach((dimId, values) -> {
                    List<DimValue> copiedValues = new ArrayList<>(values.size());
                    values.forEach(value -> copiedValues.add(value.copy()));
                    copiedGroup.getDimValuesMap().put(dimId, copiedValues);
                });
                copiedGroups.add(copiedGroup);
            }
            copy.put(owner, copiedGroups);
        });
        return copy;
    }
}
