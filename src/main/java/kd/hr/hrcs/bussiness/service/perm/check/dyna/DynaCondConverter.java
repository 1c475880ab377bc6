/*
 * Dynamic conditions of dimension values (hrcs_dynacond, condtype): a value of type "2" names a
 * condition that is resolved for each user. "currentuser" gives the user, "userorg" the orgs of the
 * user's permission files (hrcs_userpermfile), "notnull" any non-empty value (a value holding
 * DimValue.DYNACOND_DIMVAL_NOTNULL_TAG). A resolved value keeps the subordinate flag and the
 * structure project of the value it replaces.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

public class DynaCondConverter {

    /**
     * 全部动态条件
     */
    public static Map<Long, DynamicObject> getDynaCondMap() {
        Map<Long, DynamicObject> dynaCondMap = new HashMap<>(16);
        // An empty filter array reads every condition.
        for (DynamicObject dynaCond : new HRBaseServiceHelper("hrcs_dynacond").query("id,condtype", new QFilter[0])) {
            dynaCondMap.put(dynaCond.getLong("id"), dynaCond);
        }
        return dynaCondMap;
    }

    /**
     * 维度值中的动态条件替换为用户的实际值，键不变
     */
    public static <K> Map<K, List<DimValue>> dimDynaCondConvert(Long userId, Map<K, List<DimValue>> dimValueMap,
            String propType, Map<Long, DynamicObject> dynaCondMap) {
        // LinkedHashMap keeps the input key order; each list is converted on its own.
        Map<K, List<DimValue>> converted = new LinkedHashMap<>(dimValueMap.size());
        dimValueMap.forEach((key, values) -> converted.put(key, convert(userId, values, dynaCondMap)));
        return converted;
    }

    /**
     * 维度值组中的动态条件替换为用户的实际值，键不变
     */
    public static <K> Map<K, List<DimValueGroup>> groupDynaCondConvert(Long userId, Map<K, List<DimValueGroup>> groupMap,
            Map<Long, String> dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        Map<K, List<DimValueGroup>> converted = new LinkedHashMap<>(groupMap.size());
        groupMap.forEach((key, groups) -> {
            List<DimValueGroup> convertedGroups = new ArrayList<>(groups.size());
            for (DimValueGroup group : groups) {
                // Groups are rebuilt, so the input groups keep their values, though values left
                // unconverted are shared.
                DimValueGroup convertedGroup = new DimValueGroup();
                group.getDimValuesMap().forEach((dimId, values) ->
                        convertedGroup.getDimValuesMap().put(dimId, convert(userId, values, dynaCondMap)));
                convertedGroups.add(convertedGroup);
            }
            converted.put(key, convertedGroups);
        });
        return converted;
    }

    private static List<DimValue> convert(Long userId, List<DimValue> values, Map<Long, DynamicObject> dynaCondMap) {
        List<DimValue> converted = new ArrayList<>(values.size());
        for (DimValue value : values) {
            DynamicObject dynaCond = value.getDynaCondId() == null ? null : dynaCondMap.get(value.getDynaCondId());
            // Values not of type "2", or naming a condition absent from dynaCondMap, pass through
            // as the same instance.
            if (!"2".equals(value.getValType()) || dynaCond == null) {
                converted.add(value);
                continue;
            }
            // One condition may expand to none or to several values: "userorg" with two permission
            // files gives two values, and with none the value is dropped.
            for (String resolved : resolve(userId, dynaCond.getString("condtype"))) {
                // Resolved values are built with the all flag false and take only the sub flag and
                // structure project from the value they replace.
                DimValue resolvedValue = new DimValue(false, resolved, value.isContainsSub(), false);
                resolvedValue.setStructProjectId(value.getStructProjectId());
                converted.add(resolvedValue);
            }
        }
        return converted;
    }

    private static List<String> resolve(Long userId, String condType) {
        List<String> resolved = new ArrayList<>();
        // The user id itself, as text.
        if ("currentuser".equals(condType)) {
            resolved.add(String.valueOf(userId));
        } else if ("userorg".equals(condType)) {
            for (DynamicObject permFile : new HRBaseServiceHelper("hrcs_userpermfile").queryOriginalArray("org",
                    new QFilter[]{new QFilter("user", "=", userId)})) {
                // The org field of each permission file, as its raw text value.
                resolved.add(permFile.getString("org"));
            }
        } else if ("notnull".equals(condType)) {
            // containDynaCondNotNull in PermCheckService later looks for this tag.
            resolved.add(DimValue.DYNACOND_DIMVAL_NOTNULL_TAG);
        }
        // An unknown condtype leaves the list empty, which removes the value from the result.
        return resolved;
    }
}
