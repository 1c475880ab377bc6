/*
 * The apps of the HR BU capability functions (hrcs_hrbucafunc entry rows: app).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Apps and functions come from one read of the entry rows, so the result maps each app to every
 * function that has a row for it.
 */
public class RoleServiceHelper {

    /**
     * 应用ID -> {职能ID -> 职能名称}
     *
     * @param appIds 应用ID，为空时取全部应用
     */
    public static Map<String, Map<String, String>> getAppBuCaFuncMap(Collection<String> appIds) {
        Map<String, Map<String, String>> appFuncs = new LinkedHashMap<>();
        // Every function is read, and the appIds check is then made in memory.
        for (DynamicObject func : new HRBaseServiceHelper("hrcs_hrbucafunc").query("id,name,entryentity.app", new QFilter[0])) {
            for (DynamicObject spec : func.getDynamicObjectCollection("entryentity")) {
                String appId = spec.getString("app.id");
                // Null means every app, while an empty collection matches none and so gives an
                // empty map.
                if (appIds == null || appIds.contains(appId)) {
                    // The inner map is keyed by function id, so two rows of one function for the
                    // same app give one entry; function F1 with rows for apps A and B appears
                    // under both A and B.
                    appFuncs.computeIfAbsent(appId, key -> new LinkedHashMap<>()).put(func.getString("id"), func.getString("name"));
                }
            }
        }
        return appFuncs;
    }
}
