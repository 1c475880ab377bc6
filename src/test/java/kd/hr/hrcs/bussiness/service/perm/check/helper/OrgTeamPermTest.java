/*
 * Exercises org-team permission calculation across several org structures.
 * HRBaseOrgStructureServiceHelper is called directly with dimension values. The role tests instead
 * save a role with org-team include and exclude groups, assign it through RoleAssignService, and
 * read the result back via HROrgTeamServiceHelper and HRUserStructProjectServiceHelper. Results
 * are keyed by structure id and hold history ids, not org ids.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.common.model.DimValue;

/**
 * Admin structure 1010: 1 -> 2 -> 3, 1 -> 4 -> 5 and 1 -> 9 (long number 001!0020, a sibling of 001!002);
 * structure 2001 relies on it: 6 -> 2; custom structure 3001: 7 -> 8. An org team's version (history id) is its id + 100. On hrcs_y the property "org" is checked on the
 * org-team dimension 601 over structures 1010 and 2001.
 */
class OrgTeamPermTest extends StoreTest {
    /**
     * Maps each structure to the one it relies on, with 0 for none; the TreeMap keeps the
     * structure ids in ascending order.
     */
    private static final Map<Long, Long> STRUCTS = new TreeMap<>(Map.of(1010L, 0L, 2001L, 1010L, 3001L, 0L));

    @BeforeEach
    void saveStructures() {
        // Cleared first so that permission results cached by an earlier test cannot answer this
        // one.
        HRPermCacheMgr.clearAllCache();
        save("haos_structproject", "id", 1010L);
        save("haos_structproject", "id", 2001L, "relyonstructproject", 1010L);
        save("haos_structproject", "id", 3001L, "iscustom", Boolean.TRUE);
        String[] admin = {"001", "001!002", "001!002!003", "001!004", "001!004!005"};
        for (int i = 0; i < admin.length; i++) {
            save("haos_adminorgstructure", "orgteam", i + 1L, "orgteamhisid", i + 101L, "structproject", 1010L, "structlongnumber", admin[i]);
        }
        // Org 9's long number 001!0020 begins with 001!002, so it shows that granting org 2 with
        // subordinates does not reach a sibling by string prefix: 109 is absent from org 2's
        // results.
        save("haos_adminorgstructure", "orgteam", 9L, "orgteamhisid", 109L, "structproject", 1010L, "structlongnumber", "001!0020");
        save("haos_adminorgstructure", "orgteam", 6L, "orgteamhisid", 106L, "structproject", 2001L, "structlongnumber", "006");
        save("haos_adminorgstructure", "orgteam", 2L, "orgteamhisid", 102L, "structproject", 2001L, "structlongnumber", "006!002");
        save("haos_customotstruct", "orgteam", 7L, "orgteamhisid", 107L, "structproject", 3001L, "structlongnumber", "007");
        // Org 8 carries a bsled of the epoch; granting 7 with subordinates on structure 3001
        // returns only 107, so version 108 is left out.
        save("haos_customotstruct", "orgteam", 8L, "orgteamhisid", 108L, "structproject", 3001L, "structlongnumber", "007!008",
                "bsled", new Date(0L));
    }

    private static DimValue value(long org, boolean sub, long struct) {
        DimValue value = new DimValue(false, String.valueOf(org), sub, false);
        value.setStructProjectId(struct);
        return value;
    }

    /**
     * Copies the ids into TreeSets inside a TreeMap so that the printed form is ordered and can be
     * compared as a string.
     */
    private static String sorted(Map<Long, ? extends java.util.Collection<Long>> byStruct) {
        Map<Long, Set<Long>> sorted = new TreeMap<>();
        byStruct.forEach((struct, ids) -> sorted.put(struct, new TreeSet<>(ids)));
        return sorted.toString();
    }

    @Test
    void valuesGrantOrgVersionsPerStructure() {
        // Worked result on 1010: org 2 with subordinates gives 102 and 103, and org 4 alone gives
        // 104 without 105. On 2001, org 6 with subordinates gives 106 and 102 (006!002), plus 103
        // from org 2's subtree on 1010, which 2001 relies on.
        List<DimValue> values = List.of(value(2, true, 1010L), value(4, false, 1010L), value(6, true, 2001L),
                value(7, true, 3001L));

        assertEquals("{1010=[102, 103, 104], 2001=[102, 103, 106], 3001=[107]}",
                sorted(HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(STRUCTS, values, null, null)));
        // The flat form is the union of the per-structure sets, with 102 and 103 appearing once.
        assertEquals(Set.of(102L, 103L, 104L, 106L, 107L),
                HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(STRUCTS, values, null, null));
    }

    @Test
    void zeroMarksAllAndAnEndBeforeTheStartGrantsNothing() {
        // Org id 0 on structure 3001 comes back as the single id 0 and is not expanded to
        // versions.
        List<DimValue> values = List.of(value(0, false, 3001L), value(5, false, 1010L));

        assertEquals("{1010=[105], 3001=[0]}", sorted(HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(STRUCTS, values, null, null)));
        // The end date lies two days (2 × 86,400,000 ms) before the start date, and the whole map
        // comes back empty.
        assertEquals(Map.of(), HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(STRUCTS, values,
                new Date(), new Date(System.currentTimeMillis() - 86_400_000L * 2)));
    }

    private static void saveOrgTeamRole(String role, Object[] include, Object[] exclude) {
        // Saves what the role check needs on hrcs_y. That is function 10 in app hrcs, dimension
        // 601 on property org with list range, and structures 1010 and 2001 configured for org. It
        // also saves the view item, the role's use of dimension 601, its optional groups, and
        // permission file 501 for user 9001.
        save("hrcs_hrbucafunc", "id", 10L, "entryentity", HRBizPermServiceHelperTest.rows(HRBizPermServiceHelperTest.row("app", "hrcs")));
        save("hrcs_dimension", "id", 601L, "number", "orgteam", "datasource", "orgteam");
        save("hrcs_entityctrl", "entitytype", "hrcs_y", "entryentity", HRBizPermServiceHelperTest.rows(
                HRBizPermServiceHelperTest.row("propkey", "org", "dimension", 601L, "authrange", "list")));
        save("haos_structpropconfig", "entitytype", "hrcs_y", "propkey", "org", "structproject", 1010L);
        save("haos_structpropconfig", "entitytype", "hrcs_y", "propkey", "org", "structproject", 2001L);
        save("perm_rolepermentry", "role", role, "app", "hrcs", "entitytype", "hrcs_y", "permitem", "view");
        save("hrcs_roledimension", "role", role, "dimension", 601L, "bucafunc", 10L);
        if (include != null) {
            save("hrcs_roledimgrp", "role", role, "bucafunc", 10L, "entry", HRBizPermServiceHelperTest.rows(include));
        }
        if (exclude != null) {
            save("hrcs_roleexdimgrp", "role", role, "bucafunc", 10L, "entry", HRBizPermServiceHelperTest.rows(exclude));
        }
        save("hrcs_userpermfile", "id", 501L, "user", 9001L);
    }

    /**
     * The optional arguments are org id, containing-subordinates flag and structure id, in that
     * order. When given, they make the assignment custom, with one value of dimension 601 under
     * function 10.
     */
    private static void assign(String role, Object... customOrgSubStruct) {
        UserRoleAssignParam param = new UserRoleAssignParam(501L, role, null, null, 1L);
        if (customOrgSubStruct.length > 0) {
            param.setCustomData(true);
            UserBucaPermDataParam buca = new UserBucaPermDataParam(10L);
            DimGroupParam group = new DimGroupParam();
            group.getDimValuesMap().put(601L, List.of(new DimValueParam(false, (Long) customOrgSubStruct[2], false,
                    (Boolean) customOrgSubStruct[1], customOrgSubStruct[0].toString(), "1", null)));
            buca.getUserDimGroupData().add(group);
            param.getDataRangeParam().getBucaPermData().put(10L, buca);
        }
        assertEquals("true", RoleAssignService.roleAssignUserBatch(List.of(param)).get("success"));
    }

    private static AuthorizedOrgTeamResult orgTeams(String methodSource) {
        // Asks for user 9001's org teams for viewing hrcs_y through property org, with no date
        // bounds; methodSource is passed through as list or f7.
        return HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(9001L, "hrcs", "hrcs_y", "view", "org", methodSource, null, null);
    }

    @Test
    void roleGrantsItsOrgsLessItsExclusionsPerConfiguredStructure() {
        saveOrgTeamRole("R5", HRBizPermServiceHelperTest.row("dimension", 601L, "dimval", "1", "containssub", true, "structproject", 1010L),
                HRBizPermServiceHelperTest.row("dimension", 601L, "dimval", "4", "containssub", true, "structproject", 1010L));
        // Before any assignment the result already reports all orgs.
        assertTrue(orgTeams("list").isAll());
        assign("R5");

        AuthorizedOrgTeamResult result = orgTeams("list");

        // Org 1 with subordinates, minus org 4 with subordinates, leaves 101, 102, 103 and 109 on
        // 1010. Structure 2001 is present but empty, since the role names values on 1010 only.
        assertEquals("{1010=[101, 102, 103, 109], 2001=[]}", sorted(result.getOrgTeams()));
        // the rule does not cover F7 lookups: no org-team rule, all orgs
        assertTrue(orgTeams("f7").isAll());
        // Structure 2001, empty above, is not among the user's structures.
        assertEquals(List.of(1010L), HRUserStructProjectServiceHelper.calUserStructProjects(9001L, "hrcs", "hrcs_y", "view",
                "org", "list", Map.of()).getStructProjectIds());
    }

    @Test
    void roleWithoutOrgTeamValuesCoversEveryStructure() {
        // With no include or exclude groups, the role reaches both structures configured on
        // hrcs_y, 1010 and 2001, but not 3001.
        saveOrgTeamRole("R7", null, null);
        assign("R7");

        assertEquals(List.of(1010L, 2001L), HRUserStructProjectServiceHelper.calUserStructProjects(9001L, "hrcs", "hrcs_y",
                "view", "org", "list", Map.of()).getStructProjectIds());
    }

    @Test
    void customAssignmentIsIntersectedWithTheRole() {
        saveOrgTeamRole("R6", HRBizPermServiceHelperTest.row("dimension", 601L, "dimval", "1", "containssub", true, "structproject", 1010L), null);
        // With dataintersection set, the custom org 4 with subordinates is intersected with the
        // role's org 1 with subordinates, which leaves 104 and 105 below.
        save("hrcs_role", "id", "R6", "dataintersection", Boolean.TRUE);
        assign("R6", 4L, true, 1010L);

        assertEquals("{1010=[104, 105], 2001=[]}", sorted(orgTeams("list").getOrgTeams()));
        assertEquals(new ArrayList<>(List.of(1010L)), HRUserStructProjectServiceHelper.calUserStructProjects(9001L, "hrcs",
                "hrcs_y", "view", "org", "list", Map.of()).getStructProjectIds());
    }
}
