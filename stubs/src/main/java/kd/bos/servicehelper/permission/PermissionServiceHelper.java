/*
 * Stand-in for the platform's permission service, over role permission data in the store:
 * perm_permitem (the known permission items) and perm_rolepermentry (role, entitytype, permitem).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** App -> the entities on which the roles hold permission items. */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> appEntities = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("perm_rolepermentry").query("app,entitytype",
                new QFilter[]{new QFilter("role", "in", roleIds)})) {
            List<String> entities = appEntities.computeIfAbsent(row.getString("app"), app -> new ArrayList<>());
            if (!entities.contains(row.getString("entitytype"))) {
                entities.add(row.getString("entitytype"));
            }
        }
        return appEntities;
    }

    /**
     * Each row is {entity, held item, entity, item to append, unused}: every role that holds the
     * held item on the first entity also gets the appended item on the second. Fails, changing
     * nothing, when an item to append is not a known permission item.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("perm_permitem");
        HRBaseServiceHelper rolePermHelper = new HRBaseServiceHelper("perm_rolepermentry");
        for (Object[] row : rows) {
            if (itemHelper.queryOne("id", new QFilter[]{new QFilter("id", "=", row[3])}) == null) {
                processInfo.append("permission item ").append(row[3]).append(" does not exist.");
                return new PermResult(false);
            }
        }
        for (Object[] row : rows) {
            int added = 0;
            for (DynamicObject holder : rolePermHelper.query("role", new QFilter[]{
                    new QFilter("entitytype", "=", row[0]), new QFilter("permitem", "=", row[1])})) {
                QFilter[] granted = {new QFilter("role", "=", holder.get("role")),
                        new QFilter("entitytype", "=", row[2]), new QFilter("permitem", "=", row[3])};
                if (rolePermHelper.queryOne("id", granted) == null) {
                    DynamicObject grant = rolePermHelper.generateEmptyDynamicObject();
                    grant.set("role", holder.get("role"));
                    grant.set("entitytype", row[2]);
                    grant.set("permitem", row[3]);
                    rolePermHelper.save(new DynamicObject[]{grant});
                    added++;
                }
            }
            processInfo.append(row[2]).append(' ').append(row[3]).append(": ").append(added).append(" roles added.\n");
        }
        return new PermResult(true);
    }
}
