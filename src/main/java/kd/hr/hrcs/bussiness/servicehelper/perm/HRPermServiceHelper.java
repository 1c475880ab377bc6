/*
 * The current user's admin groups, as the platform keeps them: perm_admingroup (level),
 * perm_admingroupuser (admingroup, user) and the org teams a group manages, perm_admingrouporg
 * (admingroup, orgteam, structproject, includesub). Levels 0 to 2 manage every org.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * All three public methods start from getUserGroupIds, so every result depends on the user of the
 * current request.
 */
public class HRPermServiceHelper {

    /**
     * 当前用户所在管理员组的最小层级，无管理员组为 -1
     */
    public static long getUserGroupMinLevel() {
        // The value stays -1 when the user belongs to no group, or when no group record is found
        // for the user's group ids.
        long minLevel = -1L;
        for (DynamicObject group : new HRBaseServiceHelper("perm_admingroup").query("level",
                new QFilter[]{new QFilter("id", "in", getUserGroupIds())})) {
            long level = group.getLong("level");
            // The first level read replaces -1, and after that the lower value is kept; levels 3,
            // 1 and 5 give 3, then 1, then 1.
            minLevel = minLevel < 0 || level < minLevel ? level : minLevel;
        }
        return minLevel;
    }

    /**
     * 当前用户管理员组在这些结构项中管理的组织团队
     */
    public static List<Long> getAdminGroupOrgTeams(List<Long> structProjectIds) {
        // The same org team can be managed in several structure projects, so duplicates are
        // dropped while first-seen order is kept; rows (10, P1), (10, P2) and (20, P1) give [10,
        // 20].
        List<Long> orgTeamIds = new ArrayList<>();
        for (DynamicObject groupOrg : getAdminGroupOrgs(structProjectIds)) {
            if (!orgTeamIds.contains(groupOrg.getLong("orgteam"))) {
                orgTeamIds.add(groupOrg.getLong("orgteam"));
            }
        }
        return orgTeamIds;
    }

    /**
     * 当前用户管理员组在这些结构项中管理的组织团队记录（orgteam、structproject、includesub）
     */
    public static DynamicObject[] getAdminGroupOrgs(List<Long> structProjectIds) {
        // Both filters apply together, so a row must belong to one of the user's groups and lie in
        // one of the given structure projects.
        return new HRBaseServiceHelper("perm_admingrouporg").queryOriginalArray("orgteam,structproject,includesub",
                new QFilter[]{new QFilter("admingroup", "in", getUserGroupIds()), new QFilter("structproject", "in", structProjectIds)});
    }

    /**
     * One group id is added per membership row of the current user, in the order the query returns
     * them.
     */
    private static List<Long> getUserGroupIds() {
        List<Long> groupIds = new ArrayList<>();
        for (DynamicObject groupUser : new HRBaseServiceHelper("perm_admingroupuser").queryOriginalArray("admingroup",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            groupIds.add(groupUser.getLong("admingroup"));
        }
        return groupIds;
    }
}
