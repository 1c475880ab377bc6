/*
 * Dimension facts the permission checks read again and again, cached in the permission cache
 * (HRPermCacheMgr.PERM_CACHE): the HR BU function an entity is checked under, the roles' dimension
 * rules (RoleDimRelatService) and each dimension's property type. Callers get copies.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Each method looks in the permission cache first, loads on a miss, and stores what it loaded.
 */
public class DimServiceWithCache {

    /**
     * 实体校验的HR业务单元职能
     */
    public static Long getCheckFuncIdWithCache(String appId, String entityNumber) {
        // For example "checkfunc|hr|entityA"; a null part shows as "null".
        String key = String.join("|", "checkfunc", appId, entityNumber);
        IHRAppCache cache = HRAppCache.get(HRPermCacheMgr.PERM_CACHE);
        Long funcId = cache.get(key, Long.class);
        // A null read counts as a miss, so an entity without a function is looked up again on
        // every call.
        if (funcId == null) {
            String funcIdText = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityNumber, appId);
            // Non-numeric text makes Long.valueOf throw NumberFormatException.
            funcId = funcIdText == null ? null : Long.valueOf(funcIdText);
            cache.put(key, funcId);
        }
        return funcId;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatWithCache(Set<String> roles, String appId,
            String entityNumber, Long funcId, String propKey) {
        // Roles are sorted so that equal role sets share a key; a null funcId or propKey becomes
        // "null".
        String key = String.join("|", "roledimprop", String.valueOf(new TreeSet<>(roles)), appId, entityNumber,
                String.valueOf(funcId), String.valueOf(propKey));
        IHRAppCache cache = HRAppCache.get(HRPermCacheMgr.PERM_CACHE);
        Map<String, List<RoleRuleInfo>> rules = cache.get(key, Map.class);
        if (rules == null) {
            rules = RoleDimRelatService.getRoleDimPropRelatMap(roles, appId, entityNumber, funcId, propKey);
            cache.put(key, rules);
        }
        // Each rule is cloned, so in-place changes such as the removeIf in
        // PermDimDataCheckService.filterDimAuthRange do not reach the loaded rules.
        Map<String, List<RoleRuleInfo>> copy = new HashMap<>(rules.size());
        rules.forEach((roleId, roleRules) -> {
            List<RoleRuleInfo> copiedRules = new ArrayList<>(roleRules.size());
            roleRules.forEach(rule -> copiedRules.add((RoleRuleInfo) rule.clone()));
            copy.put(roleId, copiedRules);
        });
        return copy;
    }

    /**
     * 维度属性类型：枚举为 string，其余为 long
     */
    public static Map<Long, String> calCheckPropTypeWithCache(Set<Long> dimIds) {
        IHRAppCache cache = HRAppCache.get(HRPermCacheMgr.PERM_CACHE);
        Map<Long, String> propTypes = new HashMap<>(dimIds.size());
        // Each dimension is cached under its own key "proptype|<id>", so overlapping sets reuse
        // entries.
        for (Long dimId : dimIds) {
            String key = "proptype|" + dimId;
            String propType = cache.get(key, String.class);
            if (propType == null) {
                // Only datasource "enum" gives "string"; a missing dimension leaves the info map
                // empty, has no datasource and gives "long".
                propType = "enum".equals(DimService.getDimInfoById(dimId).get("datasource")) ? "string" : "long";
                cache.put(key, propType);
            }
            propTypes.put(dimId, propType);
        }
        return propTypes;
    }
}
