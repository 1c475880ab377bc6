/*
 * A user's role assignments for a permission item, cached per day in the permission cache
 * (HRPermCacheMgr.PERM_CACHE): the hrcs_userrolerelat rows of the user valid today whose role
 * holds the item on the entity of the app (perm_rolepermentry). Whether a custom range is
 * intersected with the role's comes from the role (hrcs_role.dataintersection).
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class UserRoleServiceHelperWithCache {

    @SuppressWarnings("unchecked")
    public static List<UserRoleInfo> queryUserRoleSetWithCache(Long userId, String appId, String entityNumber,
            String permItemId) {
        Date now = new Date();
        // The day in the key, formatted in the JVM's default time zone, gives each calendar day
        // its own entry; validity is checked at the day's first load and kept until the day
        // changes or the cache is cleared.
        String key = String.join("|", "userrole", String.valueOf(userId), appId, entityNumber, permItemId,
                new SimpleDateFormat("yyyyMMdd").format(now));
        IHRAppCache cache = HRAppCache.get(HRPermCacheMgr.PERM_CACHE);
        List<UserRoleInfo> userRoles = cache.get(key, List.class);
        if (userRoles == null) {
            userRoles = queryUserRoles(userId, appId, entityNumber, permItemId, now);
            cache.put(key, userRoles);
        }
        // A new list over the same UserRoleInfo objects.
        return new ArrayList<>(userRoles);
    }

    private static List<UserRoleInfo> queryUserRoles(Long userId, String appId, String entityNumber, String permItemId,
            Date now) {
        HRBaseServiceHelper rolePermHelper = new HRBaseServiceHelper("perm_rolepermentry");
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hrcs_role");
        List<UserRoleInfo> userRoles = new ArrayList<>();
        // All of the user's assignments are read; validity and permission are checked per row
        // below.
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_userrolerelat").query("id,role,customenable,validstart,validend",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            Date validStart = relat.getDate("validstart");
            Date validEnd = relat.getDate("validend");
            // Null bounds are open; a start or an end equal to now still counts as valid. An
            // assignment that ended yesterday is skipped.
            if (validStart != null && validStart.after(now) || validEnd != null && validEnd.before(now)) {
                continue;
            }
            String roleId = relat.getString("role.id");
            // One existence query is run per valid assignment.
            if (!rolePermHelper.isExists(new QFilter[]{new QFilter("role", "=", roleId), new QFilter("app", "=", appId),
                    new QFilter("entitytype", "=", entityNumber), new QFilter("permitem", "=", permItemId)})) {
                continue;
            }
            // A missing role yields dataintersection false.
            DynamicObject role = roleHelper.queryOne(roleId);
            // Only customenable "1" enables the custom range.
            userRoles.add(new UserRoleInfo(roleId, relat.getLong("id"), userId, "1".equals(relat.getString("customenable")),
                    role != null && role.getBoolean("dataintersection")));
        }
        return userRoles;
    }
}
