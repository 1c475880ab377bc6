/*
 * Checks how HRBizPermServiceHelper resolves a user's granted values on a dimension of hrcs_x from
 * role include and exclude groups, custom ranges set at assignment, dynamic conditions and the
 * older range and filter calls. saveRolesAndDimensions writes the shared data, assign grants a
 * role to a permission file through RoleAssignService, and values and expanded read the result
 * back as sorted text. Each test clears the permission cache and saves fresh data first; the test
 * that changes a role flag after querying clears the cache again before its next query.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Org tree of function 10: 100 -> 110 -> 111 and 100 -> 120 -> 121. On entity hrcs_x (app hrcs, item view) "org" is
 * checked on dimension 201 (hrbu) and "gender" on 202 (enum m, f, x). R1 grants 110 with subordinates except 111 and
 * gender m, R2 grants 120 alone, R3 restricts only gender, R4 the orgs of the user's permission files.
 */
public class HRBizPermServiceHelperTest extends StoreTest {

    /**
     * Builds entry rows from arrays of property name and value pairs, one array per row; row
     * returns its arguments as such an array.
     */
    static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Object[] row : rows) {
            collection.add(fill(new DynamicObject(new EntryType("entry")), row));
        }
        return collection;
    }

    static Object[] row(Object... pairs) {
        return pairs;
    }

    /** The data described above; also used by the org-team tests. */
    public static void saveRolesAndDimensions() {
        save("hrcs_hrbucafunc", "id", 10L, "entryentity", rows(row("app", "hrcs")));
        // Each pair is org id and parent id, with 0 for the root; longNumbers is the parallel path
        // with ! between levels and must stay in the same order as tree. Org 121 is saved disabled
        // in haos_adminorghr, which the getAllAdminOrgs and F7 range checks depend on.
        long[][] tree = {{100, 0}, {110, 100}, {111, 110}, {120, 100}, {121, 120}};
        String[] longNumbers = {"01", "01!10", "01!10!11", "01!20", "01!20!21"};
        for (int i = 0; i < tree.length; i++) {
            save("bos_org_structure", "org", tree[i][0], "parent", tree[i][1], "longnumber", longNumbers[i], "view", 10L);
            save("haos_adminorghr", "id", tree[i][0], "enable", tree[i][0] == 121L ? "0" : "1");
        }
        save("hrcs_dimension", "id", 201L, "number", "org", "datasource", "hrbu", "showtype", "tree", "hrbu", 10L,
                "entitytype", "haos_adminorghr");
        save("hrcs_dimension", "id", 202L, "number", "gender", "datasource", "enum", "showtype", "list",
                "entry", rows(row("value", "m"), row("value", "f"), row("value", "x")));
        save("hrcs_entityctrl", "entitytype", "hrcs_x", "entryentity", rows(row("propkey", "org", "dimension", 201L,
                "ismust", Boolean.TRUE), row("propkey", "gender", "dimension", 202L, "ismust", Boolean.FALSE)));
        // Every role gets the view permission on hrcs_x and the gender dimension; all but R3 also
        // get the org dimension 201, so R3 is the role with no org restriction.
        for (String role : new String[]{"R1", "R2", "R3", "R4"}) {
            save("perm_rolepermentry", "role", role, "app", "hrcs", "entitytype", "hrcs_x", "permitem", "view");
            save("hrcs_roledimension", "role", role, "dimension", 202L, "bucafunc", 10L);
            if (!"R3".equals(role)) {
                save("hrcs_roledimension", "role", role, "dimension", 201L, "bucafunc", 10L);
            }
        }
        // R1 includes 110 with subordinates and excludes 111 with subordinates: {110, 111} minus
        // {111} leaves 110 alone, reported without the + flag.
        save("hrcs_roledimgrp", "role", "R1", "bucafunc", 10L, "entry", rows(row("dimension", 201L, "dimval", "110",
                "containssub", true), row("dimension", 202L, "dimval", "m")));
        save("hrcs_roleexdimgrp", "role", "R1", "bucafunc", 10L, "entry", rows(row("dimension", 201L, "dimval", "111",
                "containssub", true)));
        save("hrcs_roledimgrp", "role", "R2", "bucafunc", 10L, "entry", rows(row("dimension", 201L, "dimval", "120")));
        save("hrcs_roledimgrp", "role", "R3", "bucafunc", 10L, "entry", rows(row("dimension", 202L, "dimval", "f")));
        save("hrcs_dynacond", "id", 301L, "condtype", "userorg");
        // R4's value comes from dynamic condition 301 of type userorg instead of a fixed dimval;
        // for user 9001, whose file 501 names org 120, it resolves to 120 with subordinates.
        save("hrcs_roledimgrp", "role", "R4", "bucafunc", 10L, "entry", rows(row("dimension", 201L, "valtype", "2",
                "dynacond", 301L, "containssub", true)));
        // File 501 belongs to user 9001 at org 120, file 502 to user 9002 at the root 100; assign
        // takes the file id while the queries take the user id.
        save("hrcs_userpermfile", "id", 501L, "user", 9001L, "org", 120L);
        save("hrcs_userpermfile", "id", 502L, "user", 9002L, "org", 100L);
    }

    /** Assigns the role to the permission file as RoleAssignService does. */
    public static UserRoleAssignParam assign(long permFileId, String role, Object... orgAndSubForCustom) {
        UserRoleAssignParam param = new UserRoleAssignParam(permFileId, role, null, null, 1L);
        // Arguments after the role come in pairs of org id and containsSub flag, e.g. 110L, false,
        // 121L, true gives two values; they form one group on dimension 201 under function 10,
        // marked as custom data.
        if (orgAndSubForCustom.length > 0) {
            param.setCustomData(true);
            UserBucaPermDataParam buca = new UserBucaPermDataParam(10L);
            DimGroupParam group = new DimGroupParam();
            List<DimValueParam> values = new ArrayList<>();
            for (int i = 0; i < orgAndSubForCustom.length; i += 2) {
                values.add(new DimValueParam(false, null, false, (Boolean) orgAndSubForCustom[i + 1],
                        orgAndSubForCustom[i].toString(), "1", null));
            }
            group.getDimValuesMap().put(201L, values);
            buca.getUserDimGroupData().add(group);
            param.getDataRangeParam().getBucaPermData().put(10L, buca);
        }
        // A failed assignment stops the test here instead of showing up later as a wrong value.
        assertEquals("true", RoleAssignService.roleAssignUserBatch(List.of(param)).get("success"));
        return param;
    }

    @BeforeEach
    void saveData() {
        // Cleared before saving so values cached by an earlier test cannot answer this test's
        // queries.
        HRPermCacheMgr.clearAllCache();
        saveRolesAndDimensions();
    }

    private static String values(long userId, long dimId) {
        DimValueResultWithSub result = HRBizPermServiceHelper.getEntityDimValueWithSub(userId, "hrcs", "hrcs_x", "view", dimId);
        Set<String> values = new TreeSet<>();
        // Values with containsSub get a + suffix, the TreeSet sorts them, and an all result prints
        // as all instead of the values.
        result.getDimValues().forEach(info -> values.add(info.getValue() + (info.isContainsSub() ? "+" : "")));
        return result.isAll() ? "all" : values.toString();
    }

    private static String expanded(long userId, long dimId) {
        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(userId, "hrcs", "hrcs_x", "view", dimId);
        // Unlike values, these are expanded org ids: subordinates appear as ids of their own.
        return result.isAll() ? "all" : new TreeSet<>(result.getDimValues()).toString();
    }

    @Test
    void oneRoleIncludesMinusExcludesOnTheTreeAndTheFlatDimension() {
        assign(501L, "R1");

        // Both readings agree because the exclusion removed R1's only subordinate.
        assertEquals("[110]", values(9001L, 201L));
        assertEquals("[110]", expanded(9001L, 201L));
        assertEquals("[m]", values(9001L, 202L));
    }

    @Test
    void noRolesOrARoleWithoutTheDimensionMeanAll() {
        // No role at all yields all; R3 then leaves the org dimension at all while restricting
        // gender to f.
        assertEquals("all", values(9001L, 201L));
        assign(501L, "R3");

        assertEquals("all", values(9001L, 201L));
        assertEquals("[f]", values(9001L, 202L));
    }

    @Test
    void rolesAreUnionedAndExpandedToSubordinates() {
        assign(501L, "R1");
        assign(501L, "R2");

        // Union of R1's 110 and R2's 120; neither carries subordinates, so expansion adds nothing.
        assertEquals("[110, 120]", values(9001L, 201L));
        assertEquals("[110, 120]", expanded(9001L, 201L));
    }

    @Test
    void customRangeIsIntersectedWithTheRoleOrReplacesIt() {
        // With dataintersection on, custom 100 with subordinates meets R2's 120 and leaves 120;
        // with it off the custom range replaces the role's, giving 100+ and, expanded, the whole
        // tree including the disabled 121.
        save("hrcs_role", "id", "R2", "dataintersection", Boolean.TRUE);
        assign(502L, "R2", 100L, true);

        assertEquals("[120]", values(9002L, 201L));

        save("hrcs_role", "id", "R2", "dataintersection", Boolean.FALSE);
        // The flag changes after a query, so the cache is cleared before querying again.
        HRPermCacheMgr.clearAllCache();

        assertEquals("[100+]", values(9002L, 201L));
        assertEquals("[100, 110, 111, 120, 121]", expanded(9002L, 201L));
    }

    @Test
    void dynamicConditionIsResolvedForTheUser() {
        assign(501L, "R4");

        assertEquals("[120+]", values(9001L, 201L));
        assertEquals("[120, 121]", expanded(9001L, 201L));
    }

    @Test
    void deprecatedRangesFiltersAndAdminOrgs() {
        assign(501L, "R1");
        // Rule 401 (enable = 1) is attached to R1's org property and rule 402 (status = C) to R1's
        // view item.
        save("hrcs_datarule", "id", 401L, "property", "enable", "compare", "=", "value", "1");
        save("hrcs_datarule", "id", 402L, "property", "status", "compare", "=", "value", "C");
        save("hrcs_roledatarule", "role", "R1", "app", "hrcs", "entitytype", "hrcs_x",
                "roledataruleentry", rows(row("permitem", "view", "datarule", 402L)),
                "hrcs_rolebdruleentry", rows(row("propkey", "org", "bddatarule", 401L)));

        // With the org dimension checked, the F7 range is R1's dimension result, 110; once
        // authrange is list, the expected range is every org with enable 1, which is all but 121.
        assertEquals(List.of(110L), HRBizPermServiceHelper.getAuthorizedF7Range(9001L, "hrcs", "hrcs_x", "view", "org"));
        // an org dimension shared with lists alone leaves F7 lookups to the data rule
        HRBaseServiceHelper ctrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject ctrl = ctrlHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("entitytype", "=", "hrcs_x")})[0];
        ctrl.getDynamicObjectCollection("entryentity").get(0).set("authrange", "list");
        ctrlHelper.save(new DynamicObject[]{ctrl});
        assertEquals(List.of(100L, 110L, 111L, 120L), HRBizPermServiceHelper.getAuthorizedF7Range(9001L, "hrcs", "hrcs_x", "view", "org"));
        // The entry filter from rule 402 accepts status C and rejects A; user 9002 holds no role
        // and gets null.
        QFilter entryFilter = HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(9001L, "hrcs", "hrcs_x", "view");
        assertTrue(entryFilter.test(fill(new DynamicObject(new DynamicObjectType("hrcs_x")), "status", "C")));
        assertFalse(entryFilter.test(fill(new DynamicObject(new DynamicObjectType("hrcs_x")), "status", "A")));
        assertNull(HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(9002L, "hrcs", "hrcs_x", "view"));
        // true leaves out the disabled 121; the id filter with false returns it, as 120 itself
        // fails id > 120.
        assertEquals(List.of(100L, 110L, 111L, 120L), HRBizPermServiceHelper.getAllAdminOrgs(true));
        assertEquals(List.of(121L), HRBizPermServiceHelper.getAdminOrgsByQFilter(new QFilter("id", ">", 120L), false));
    }

    @Test
    void relationBasedValuesUnionRolesAndIntersectCustomRanges() {
        save("hrcs_role", "id", "R1", "dataintersection", Boolean.TRUE);
        // R1 intersects: custom 110 and 121 with subordinates meet R1's 110, so only 110 survives.
        // 9001 gets R2 and R3 for the per-user check below.
        assign(502L, "R1", 110L, false, 121L, true);
        assign(501L, "R2");
        assign(501L, "R3");
        List<UserRoleInfo> infos = new ArrayList<>(UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(9002L, "hrcs", "hrcs_x", "view"));

        // Only 9002's R1 info is passed, so the map holds a single entry, whose values are
        // checked.
        Map<Long, List<DimValue>> byRelation = HRBizPermServiceHelper.getEntityDimValueByRelation(9002L, infos, null, "hrcs", "hrcs_x", 201L);
        assertEquals("[110]", byRelation.values().iterator().next().stream().map(DimValue::getDimVal).toList().toString());

        infos.addAll(UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(9001L, "hrcs", "hrcs_x", "view"));
        // With no user id and the infos of both users, results are keyed by user: 9002 and 9001.
        Map<Long, DimValueResult> perUser = HRBizPermServiceHelper.getEntityDimValue(null, infos, "hrcs", "hrcs_x", 201L);
        assertEquals(Set.of("110"), perUser.get(9002L).getDimValues());
        // R3 has no group on the org dimension: all of it
        assertTrue(perUser.get(9001L).isAll());
        // The first info is 9002's R1, so the single-user call matches the per-user result.
        assertEquals(Set.of("110"), HRBizPermServiceHelper.getEntityDimValue(9002L,
                infos.subList(0, 1), null, "hrcs", "hrcs_x", null, 201L).getDimValues());
        // a custom range that shares nothing with the role grants nothing
        save("hrcs_userpermfile", "id", 503L, "user", 9003L);
        // Custom 121 without subordinates shares nothing with R1's 110, so the intersection is
        // empty, not all.
        assign(503L, "R1", 121L, false);
        List<UserRoleInfo> disjoint = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(9003L, "hrcs", "hrcs_x", "view");
        assertEquals(Set.of(), HRBizPermServiceHelper.getEntityDimValue(9003L, disjoint, null, "hrcs", "hrcs_x", null, 201L).getDimValues());
    }
}
