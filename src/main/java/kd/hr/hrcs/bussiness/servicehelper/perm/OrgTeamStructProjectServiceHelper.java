/*
 * The structure projects an org-team property is checked on, from the org app's configuration
 * (haos_structpropconfig: entitytype, propkey = the full property key, structproject) and the
 * structure each of them relies on (haos_structproject.relyonstructproject).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

/**
 * The methods chain: the property key is turned into its full key, that key finds the configured
 * structure projects, and each project is then read for the structure it relies on.
 */
public class OrgTeamStructProjectServiceHelper {

    /**
     * 属性配置的结构项及其依赖结构项（无依赖为0）
     */
    public static Map<Long, Long> queryStructDependMapFromHaos(String entityNum, String propKey) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_structproject");
        Map<Long, Long> structDependMap = new LinkedHashMap<>();
        // The full key is worked out first because the config rows store that form in propkey; no
        // custom params are passed.
        for (Long structId : queryStructIdsFromHaos(entityNum, queryCascadeFullPropKey(entityNum, propKey, null), null)) {
            // Each structure project is read with its own query.
            DynamicObject struct = structHelper.queryOne(structId);
            // A structure project that cannot be found gets 0, the same as one that relies on
            // nothing, and the LinkedHashMap keeps config order; for example, config ids 5 and 6,
            // where 5 relies on 2 and 6 relies on none, give {5=2, 6=0}.
            structDependMap.put(structId, struct == null ? 0L : struct.getLong("relyonstructproject.id"));
        }
        return structDependMap;
    }

    /**
     * 属性的完整标识（分录属性带分录标识）
     */
    public static String queryCascadeFullPropKey(String entityNumber, String propKey, String methodSource) {
        // The result comes only from PermCheckUtil.convertFilterFieldProp on the entity and key.
        return PermCheckUtil.convertFilterFieldProp(entityNumber, propKey);
    }

    /**
     * 属性配置的结构项，可修改的列表
     */
    public static List<Long> queryStructIdsFromHaos(String entityNumber, String cascadeFullPropKey,
            Map<String, Object> customParams) {
        List<Long> structIds = new ArrayList<>();
        // Entity and full property key must both match, and a property configured on several
        // structure projects yields one id per config row.
        for (DynamicObject config : new HRBaseServiceHelper("haos_structpropconfig").query("structproject", new QFilter[]{
                new QFilter("entitytype", "=", entityNumber), new QFilter("propkey", "=", cascadeFullPropKey)})) {
            structIds.add(config.getLong("structproject.id"));
        }
        return structIds;
    }
}
