/*
 * Related permissions: a preset relation (hrcs_permrelat) says that a role holding the main item on
 * an entity of an app must also hold each related item of its unsynced, system-preset entry rows.
 * The grants are the roles' permission rows (perm_rolepermentry: role, app, entitytype, permitem).
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

public class PermRtSyncService {

    /**
     * Table of role grants that all three public methods read or write; each row ties one role to
     * one permission item on one entity type of one app.
     */
    private static final String ROLE_PERM_ENTITY = "perm_rolepermentry";

    /**
     * 获取关联权限信息与其主权限信息
     *
     * @param permRelatObjs 关联权限配置
     * @return key: 关联权限信息；value: 主权限信息，与 key 按下标一一对应
     */
    public static Pair<List<RelatePermInfo>, List<RelatePermInfo>> getRelatePermInfoPair(DynamicObject[] permRelatObjs) {
        // The two lists grow together, one pair per qualifying entry row, so index i of relateList
        // is a related permission and index i of mainList is the main permission that implies it.
        List<RelatePermInfo> relateList = new ArrayList<>();
        List<RelatePermInfo> mainList = new ArrayList<>();
        for (DynamicObject permRelat : permRelatObjs) {
            // Built once per relation and added again for each qualifying row. A relation with
            // three entry rows of which two qualify puts the same main info at two indices.
            RelatePermInfo main = new RelatePermInfo(permRelat.getString("bizapp.id"),
                    permRelat.getString("entitytype.id"), permRelat.getString("mainpermitem.id"));
            for (DynamicObject entry : permRelat.getDynamicObjectCollection("entryentity")) {
                // Only rows with issynrole "0" and issyspreset "1" are kept; a relation whose rows
                // all fail adds nothing to either list.
                if (!"0".equals(entry.getString("issynrole")) || !"1".equals(entry.getString("issyspreset"))) {
                    continue;
                }
                relateList.add(new RelatePermInfo(entry.getString("app.id"), entry.getString("entitytypeid.id"),
                        entry.getString("permitemid.id")));
                mainList.add(main);
            }
        }
        return Pair.of(relateList, mainList);
    }

    /**
     * 计算需要预置关联权限的角色：持有主权限项、尚无关联权限项的角色
     *
     * @return 角色 id -> 需要授予的关联权限
     */
    public static Map<String, List<RelatePermInfo>> calcRtPermRole(List<RelatePermInfo> relatePermInfoList,
            List<RelatePermInfo> mainPermInfoList) {
        HRBaseServiceHelper rolePermHelper = new HRBaseServiceHelper(ROLE_PERM_ENTITY);
        Map<String, List<RelatePermInfo>> rolePermMap = new LinkedHashMap<>();
        // Relies on the two lists being aligned by index, as getRelatePermInfoPair returns them;
        // the size of the relate list drives the loop.
        for (int i = 0; i < relatePermInfoList.size(); i++) {
            RelatePermInfo relate = relatePermInfoList.get(i);
            // With a null role, permFilters matches every role holding the main item, so each row
            // names one role to consider.
            for (DynamicObject holder : rolePermHelper.query("role", permFilters(null, mainPermInfoList.get(i)))) {
                String roleId = holder.getString("role");
                List<RelatePermInfo> rolePerms = rolePermMap.computeIfAbsent(roleId, key -> new ArrayList<>());
                // A related item is queued for a role only once, even when several main items
                // imply it or the query returns the role twice. It is never queued when the role
                // already has that grant row.
                if (!rolePerms.stream().anyMatch(info -> samePerm(info, relate))
                        && !rolePermHelper.isExists(permFilters(roleId, relate))) {
                    rolePerms.add(relate);
                }
            }
        }
        // computeIfAbsent leaves an empty list for every holder that needed nothing, so those
        // roles are dropped here; the LinkedHashMap keeps the rest in first-seen order.
        rolePermMap.values().removeIf(List::isEmpty);
        return rolePermMap;
    }

    /**
     * 将关联权限写入角色权限
     */
    public static void syncRolePerms(Map<String, List<RelatePermInfo>> rolePermMap) {
        HRBaseServiceHelper rolePermHelper = new HRBaseServiceHelper(ROLE_PERM_ENTITY);
        List<DynamicObject> grants = new ArrayList<>();
        // No existence check is made here. The map should come from calcRtPermRole, which already
        // left out grants a role holds; otherwise duplicate rows would be written.
        rolePermMap.forEach((roleId, perms) -> perms.forEach(perm -> {
            DynamicObject grant = rolePermHelper.generateEmptyDynamicObject();
            grant.set("role", roleId);
            grant.set("app", perm.getAppId());
            grant.set("entitytype", perm.getEntityTypeId());
            grant.set("permitem", perm.getPermItemId());
            grants.add(grant);
        }));
        // All new rows are saved in one call.
        rolePermHelper.save(grants.toArray(new DynamicObject[0]));
    }

    private static QFilter[] permFilters(String roleId, RelatePermInfo perm) {
        List<QFilter> filters = new ArrayList<>();
        // A null role id leaves the role out of the filter, so the query spans all roles; app,
        // entity type and item are matched in every case.
        if (roleId != null) {
            filters.add(new QFilter("role", "=", roleId));
        }
        filters.add(new QFilter("app", "=", perm.getAppId()));
        filters.add(new QFilter("entitytype", "=", perm.getEntityTypeId()));
        filters.add(new QFilter("permitem", "=", perm.getPermItemId()));
        return filters.toArray(new QFilter[0]);
    }

    private static boolean samePerm(RelatePermInfo one, RelatePermInfo other) {
        // Equality of all three ids, used instead of equals on RelatePermInfo.
        return one.getAppId().equals(other.getAppId()) && one.getEntityTypeId().equals(other.getEntityTypeId())
                && one.getPermItemId().equals(other.getPermItemId());
    }
}
