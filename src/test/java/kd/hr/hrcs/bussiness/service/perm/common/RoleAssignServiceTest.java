/*
 * Drives RoleAssignService end to end: assigning a role from the role's own orgs, a custom
 * assignment with its own ranges, and updates, including failing ones. Each test checks the
 * platform perm_userrole rows and the hrcs_userrolerelat relation row with its linked rows. Tests
 * also check the permission log and the permission cache.
 * RoleAssignLogService.collectRoleAssignInfoOne reads an assignment back, and the update tests
 * pass that read-back as the state before the change.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogService;

/** Permission files 501 (user 9001) and 502 (user 9002); role R1 covers orgs 100 (with subordinates) and 200 of function 10. */
public class RoleAssignServiceTest extends StoreTest {

    @BeforeEach
    void saveFilesAndRoles() {
        DynamicObject root = save("bos_org", "name", "root");
        // Parameter on the root org with enablepermtolic set; the first test expects a licence log
        // line from the assignment.
        save("bos_appparameter", "appid", "83bfebc8000037ac", "org", root.getPkValue(), "enablepermtolic", "true");
        save("hrcs_userpermfile", "id", 501L, "user", 9001L);
        save("hrcs_userpermfile", "id", 502L, "user", 9002L);
        save("hrcs_rolebu", "role", "R1", "hrbucafunc", 10L, "org", ref(100L), "containssub", Boolean.TRUE);
        save("hrcs_rolebu", "role", "R1", "hrbucafunc", 10L, "org", ref(200L), "containssub", Boolean.FALSE);
        save("perm_rolepermentry", "role", "R1", "app", "hrcs", "entitytype", "hrcs_x", "permitem", "view");
    }

    /**
     * Turns the perm app's validity-time switch on or off. With it on, the first test's dates are
     * stored widened to whole days; with it off, the second test's start date is not stored.
     */
    static void validity(boolean on) {
        save("bos_appparameter", "appid", "perm", "enablevalidatetime", on);
    }

    static java.util.Date date(String text) throws Exception {
        // Parses in the JVM's default time zone, the same zone the assertions use when formatting.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    /** A custom assignment of R2 to file 502: org 300 of function 10 with one dimension group and one exclusion, rules and a field. */
    public static UserRoleAssignParam custom(Long permFileId) {
        // Both validity dates are null here; a test that needs one sets it afterwards.
        UserRoleAssignParam param = new UserRoleAssignParam(permFileId, "R2", null, null, 1L);
        param.setCustomData(true);
        UserBucaPermDataParam buca = new UserBucaPermDataParam(10L);
        // Org 300 with subordinates is what the custom tests find as R2's single perm_userrole
        // row.
        buca.getOrgInfos().put(300L, true);
        DimGroupParam group = new DimGroupParam();
        group.getDimValuesMap().put(101L, List.of(new DimValueParam(false, 1010L, true, true, "300", "1", null)));
        buca.getUserDimGroupData().add(group);
        DimGroupParam exclusion = new DimGroupParam();
        exclusion.getDimValuesMap().put(101L, List.of(new DimValueParam(false, 1010L, false, false, "301", null, null)));
        buca.getUserExDimGroupData().add(exclusion);
        param.getDataRangeParam().getBucaPermData().put(10L, buca);
        // Adds one data rule, one base-data rule and one field permission; the custom test expects
        // one row in hrcs_userdatarule and one in hrcs_userfield.
        param.getDataRangeParam().getDataRuleParams().add(new EntityDataRuleParam("hrcs", "hrcs_x", "view", 71L));
        param.getDataRangeParam().getBdDataRuleParams().add(new EntityBdDataRuleParam("hrcs", "hrcs_x", "org", "haos_adminorghr", 72L));
        param.getDataRangeParam().getFieldPermParams().add(new EntityFieldPermParam("hrcs", "hrcs_x", "salary", true, false));
        return param;
    }

    static DynamicObject[] rows(String entity, Object... propertyValue) {
        List<QFilter> filters = new ArrayList<>();
        // Property and value come in pairs, each becoming an equality filter; with no pairs the
        // query carries no filter, as in rows("hrcs_userrolerelat").
        for (int i = 0; i < propertyValue.length; i += 2) {
            filters.add(new QFilter((String) propertyValue[i], "=", propertyValue[i + 1]));
        }
        return new HRBaseServiceHelper(entity).query("id", filters.toArray(new QFilter[0]));
    }

    private static List<String> licenceLog() {
        List<String> messages = new ArrayList<>();
        // Captures java.util.logging records published under RoleAssignService's class name. The
        // returned list fills as records arrive, so it must be created before the call under test.
        Logger.getLogger(RoleAssignService.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                messages.add(logRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    @Test
    void rolesFromTheRoleOrgsAreAssignedWithDayBoundsLicenceCachesAndLog() throws Exception {
        validity(true);
        // A stale entry is placed first so the test can check that the assignment clears the
        // permission cache.
        HRAppCache.get(HRPermCacheMgr.PERM_CACHE).put("roles", "stale");
        List<String> logged = licenceLog();
        // The start at 13:00 and end at 08:00 are expected back as 00:00:00 of the start day and
        // 23:59:59 of the end day.
        UserRoleAssignParam param = new UserRoleAssignParam(501L, "R1", date("2026-01-05 13:00"), date("2026-12-31 08:00"), 1L);

        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(List.of(param));

        assertEquals("true", result.get("success"));
        assertEquals("200", result.get("code"));
        // relatIdMap is keyed by the parameter's index in the batch, here 0, and the same id is
        // written into the parameter's assign source.
        Long relatId = (Long) ((Map<?, ?>) result.get("relatIdMap")).get(0);
        assertEquals(relatId, param.getAssignSource().getRelateId());
        DynamicObject[] sysRows = rows("perm_userrole", "role", "R1");
        // Two rows are expected, one per R1 org: 100 with subordinates and 200 without. The first
        // is expected to be org 100, with source hr.
        assertEquals(2, sysRows.length);
        assertEquals("9001 100 true hr 2026-01-05 00:00:00 2026-12-31 23:59:59", sysRows[0].getString("user") + " "
                + sysRows[0].getString("org") + " " + sysRows[0].getBoolean("includesuborg") + " " + sysRows[0].getString("source")
                + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sysRows[0].getDate("starttime")) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sysRows[0].getDate("endtime")));
        DynamicObject relat = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId);
        assertEquals("501 9001 R1 0", relat.getString("permfile") + " " + relat.getString("user") + " "
                + relat.getString("role") + " " + relat.getString("customenable"));
        DynamicObject[] userRoles = rows("hrcs_userrole", "userrolerealt", relatId);
        // Each hrcs_userrole row points through userrolepf to one perm_userrole row, in the same
        // order.
        assertEquals(Arrays.asList(sysRows[0].getString("id"), sysRows[1].getString("id")),
                Arrays.asList(userRoles[0].getString("userrolepf"), userRoles[1].getString("userrolepf")));
        // Log type 1035 marks an assignment; the update test looks for 1040 instead.
        assertEquals(1, rows("hrcs_permlog", "role", "R1", "logtype", 1035L).length);
        assertNull(HRAppCache.get(HRPermCacheMgr.PERM_CACHE).get("roles", String.class));
        assertTrue(logged.stream().anyMatch(text -> text.contains("user_assign_license. role:") && text.contains("userIds:[9001]")
                && text.contains("success=false")), logged.toString());
    }

    @Test
    void customAssignmentWritesItsOwnRangesAndReadsBackTheSame() {
        validity(false);
        UserRoleAssignParam param = custom(502L);
        // With validity off, this start date appears neither on the platform row nor on the
        // relation row.
        param.setValidStart(new java.util.Date());

        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(List.of(param));

        assertEquals("true", result.get("success"));
        Long relatId = param.getAssignSource().getRelateId();
        DynamicObject sysRow = rows("perm_userrole", "role", "R2")[0];
        assertEquals("9002 300 true", sysRow.getString("user") + " " + sysRow.getString("org") + " " + sysRow.getBoolean("includesuborg"));
        assertNull(sysRow.get("starttime"));
        DynamicObject relat = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId);
        assertEquals("1", relat.getString("customenable"));
        assertNull(relat.get("validstart"));
        // Each child table names its link to the relation differently (userrolerelat,
        // userrolerealt, userrolerelate), so each query must use its own table's property.
        assertEquals(1, rows("hrcs_userroledimgrp", "userrolerelat", relatId).length);
        assertEquals(1, rows("hrcs_userroleexdimgrp", "userrolerelat", relatId).length);
        assertEquals(1, rows("hrcs_userdatarule", "userrolerelate", relatId).length);
        assertEquals(1, rows("hrcs_userfield", "userrolerealt", relatId).length);

        UserRoleAssignParam readBack = RoleAssignLogService.collectRoleAssignInfoOne(relatId);

        assertTrue(readBack.isCustomData());
        // Comparing the JSON of the whole data range checks that groups, exclusions, rules and
        // fields all read back unchanged.
        assertEquals(SerializationUtils.toJsonString(param.getDataRangeParam()),
                SerializationUtils.toJsonString(readBack.getDataRangeParam()));
        assertEquals(relatId, readBack.getAssignSource().getRelateId());
    }

    @Test
    void failureInTheHrRowsRemovesTheNewPlatformRows() {
        UserRoleAssignParam param = custom(502L);
        // A null field permission makes the HR-side write fail; the assertions check that R2's
        // platform rows are gone and that no relation or log row is left.
        param.getDataRangeParam().getFieldPermParams().add(null);

        Map<String, Object> result = RoleAssignService.roleAssignUserBatch(List.of(param));

        assertEquals("false", result.get("success"));
        // The failure is reported in the returned map as success false and code 500.
        assertEquals("500", result.get("code"));
        assertEquals(0, rows("perm_userrole", "role", "R2").length);
        assertEquals(0, rows("hrcs_userrolerelat").length);
        assertEquals(0, rows("hrcs_permlog").length);
    }

    @Test
    void updateReplacesTheRelationRowsInPlace() {
        UserRoleAssignParam first = new UserRoleAssignParam(502L, "R1", null, null, 1L);
        RoleAssignService.roleAssignUserBatch(List.of(first));
        Long relatId = first.getAssignSource().getRelateId();
        UserRoleAssignParam change = custom(502L);
        // The before state is read back from the store, so the update knows what it replaces and
        // the log can record it.
        change.setUserRoleAssignParamBefore(RoleAssignLogService.collectRoleAssignInfoOne(relatId));

        Map<String, Object> result = RoleAssignService.roleAssignUserUpdateBatch(List.of(change));

        assertEquals("true", result.get("success"));
        // The update keeps the relation id and its single relation row. It swaps R1's two platform
        // rows for R2's one, linked by one hrcs_userrole row.
        assertEquals(relatId, change.getAssignSource().getRelateId());
        assertEquals(0, rows("perm_userrole", "role", "R1").length);
        assertEquals(1, rows("perm_userrole", "role", "R2").length);
        assertEquals(1, rows("hrcs_userrole", "userrolerealt", relatId).length);
        assertEquals("1", new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId).getString("customenable"));
        assertEquals(1, rows("hrcs_userrolerelat").length);
        DynamicObject log = rows("hrcs_permlog", "logtype", 1040L)[0];
        // The update log records the role before and after as JSON.
        assertTrue(log.getString("beforeopdata").contains("\"roleId\":\"R1\""), log.getString("beforeopdata"));
        assertTrue(log.getString("afteropdata").contains("\"roleId\":\"R2\""));
    }

    @Test
    void failedUpdateRestoresTheOldPlatformRows() {
        UserRoleAssignParam first = new UserRoleAssignParam(502L, "R1", null, null, 1L);
        RoleAssignService.roleAssignUserBatch(List.of(first));
        Long relatId = first.getAssignSource().getRelateId();
        // These are R1's platform row ids before the failing update; afterwards the same ids must
        // be back, not just the same count.
        List<String> oldIds = Arrays.stream(rows("perm_userrole", "role", "R1")).map(row -> row.getString("id")).toList();
        UserRoleAssignParam change = custom(502L);
        change.getDataRangeParam().getFieldPermParams().add(null);
        change.setUserRoleAssignParamBefore(RoleAssignLogService.collectRoleAssignInfoOne(relatId));

        Map<String, Object> result = RoleAssignService.roleAssignUserUpdateBatch(List.of(change));

        assertEquals("false", result.get("success"));
        assertEquals(oldIds, Arrays.stream(rows("perm_userrole", "role", "R1")).map(row -> row.getString("id")).toList());
        assertEquals(0, rows("perm_userrole", "role", "R2").length);
        // R1's two hrcs_userrole links and the non-custom flag 0 on the relation are also back.
        assertEquals(2, rows("hrcs_userrole", "userrolerealt", relatId).length);
        assertEquals("0", new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(relatId).getString("customenable"));
    }
}
