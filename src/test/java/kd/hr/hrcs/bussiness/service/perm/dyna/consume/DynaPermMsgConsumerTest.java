/*
 * Tests the dynamic-permission message consumer end to end against the records saved before each
 * test. A message naming change record 501 is passed to handleMsg, and the tests then read the
 * role relations, permission logs, apply record, deal trace and message-center entry that the run
 * leaves behind. One run succeeds, and each early exit is forced by removing or changing one saved
 * record. A final test writes deal traces straight from built contexts.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

/**
 * Change record 501 concerns employments 801 (labour relation type 11, user 9001, file 5001) and 802 (type 12,
 * user 9002, file 5002, who holds relation 7001 of scheme 85). Scheme 85 of scene 90 gives R7 and, on org 100 of
 * function 10, R8 to whoever has type 11.
 */
class DynaPermMsgConsumerTest extends StoreTest {

    /**
     * Builds an entry collection of "entryentity" rows, one per property/value array, for saving
     * as a record's entry field.
     */
    private static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Object[] row : rows) {
            collection.add(fill(new DynamicObject(new EntryType("entryentity")), row));
        }
        return collection;
    }

    /**
     * A bare "ref" object that carries only an id, saved where a property holds a reference to
     * another record.
     */
    private static DynamicObject ref(Object id) {
        return fill(new DynamicObject(new DynamicObjectType("ref")), "id", id);
    }

    @BeforeEach
    void saveChangeAndConfiguration() {
        // Sets isDynaPermConsumeDelay to false before any record is saved, so every handleMsg call
        // in these tests runs with that setting.
        System.setProperty("isDynaPermConsumeDelay", "false");
        // The change record's two entry rows carry the employment ids 801 and 802 as depemp, which
        // the personnel files below match.
        save("hpfs_chgrecord", "id", 501L, "entryentity", rows(new Object[]{"depemp", 801L}, new Object[]{"depemp", 802L}));
        save("hspm_ermanfile", "id", 601L, "depemp", 801L, "person", ref(701L), "empentrel", fill(ref(1L), "laborreltype", 11L));
        save("hspm_ermanfile", "id", 602L, "depemp", 802L, "person", ref(702L), "empentrel", fill(ref(2L), "laborreltype", 12L));
        save("hrpi_personuserrel", "person", 701L, "user", 9001L);
        save("hrpi_personuserrel", "person", 702L, "user", 9002L);
        save("hrcs_userpermfile", "id", 5001L, "user", 9001L);
        save("hrcs_userpermfile", "id", 5002L, "user", 9002L);
        // Message center 401 has one subscriber entry "S" with recstatus "B"; consume() passes 401
        // and "S", so the consumer's report lands on this entry.
        save("hrcs_msgcenter", "id", 401L, "msgpublisher", 70L, "entryentity", rows(new Object[]{"msgsubno", "S", "recstatus", "B"}));
        save("hrcs_dynascene", "id", 90L, "publisher", 70L);
        // Data source 91 uses this API, and asking it for the unsaved record 999 produces the
        // "getChgInfoByRecordId return null" exit.
        save("hrcs_chginfoapi", "id", 95L, "appnumber", "hpfs", "mserviceclass", "IHPFSPersonChgService", "mservicemethod", "getChgInfoByRecordId");
        save("hrcs_dynads", "id", 91L, "dstype", "assign", "publisher", 70L, "chginfoapi", 95L);
        save("hrcs_dynads", "id", 92L, "dstype", "cancel");
        save("hrcs_dynaruleparam", "id", 81L, "number", "laborreltype", "field", "empentrel.laborreltype");
        save("hrcs_dynascheme", "id", 85L, "scene", 90L, "enable", "1", "condition", "laborreltype=11",
                "roleentry", rows(new Object[]{"role", "R7"}, new Object[]{"role", "R8", "bucafunc", 10L, "org", 100L, "includesub", true}));
        // A scheme-85 relation with sourcetype "4" for file 5002, whose person has type 12, so a
        // full run is expected to cancel it.
        save("hrcs_userrolerelat", "id", 7001L, "permfile", 5002L, "user", 9002L, "role", "R7", "sourcetype", "4", "scheme", 85L);
    }

    /**
     * Puts recordId into a map, base64-encodes it as msgcontent and addresses the message to
     * center 401, subscriber "S"; a successful run returns null.
     */
    private static HRMServiceResult consume(long recordId) {
        HashMap<String, Object> content = new HashMap<>();
        content.put("recordId", recordId);
        return new DynaPermMsgConsumer().handleMsg(fill(new DynamicObject(new DynamicObjectType("message")),
                "msgcontent", base64(content), "msgcenterbo", 401L, "msgsubno", "S", "msgbusinesstype", 80L));
    }

    /**
     * Turns property/value pairs into one equality filter each, e.g. ("id", 7001L) gives id =
     * 7001. With no arguments the filter array is empty and every row of the entity is returned.
     */
    private static DynamicObject[] rowsOf(String entity, Object... propertyValue) {
        QFilter[] filters = new QFilter[propertyValue.length / 2];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new QFilter((String) propertyValue[2 * i], "=", propertyValue[2 * i + 1]);
        }
        return new HRBaseServiceHelper(entity).query("id", filters);
    }

    /**
     * Handle status and consume message of the first entry of center 401, joined by a space.
     */
    private static String reported() {
        DynamicObject entry = new HRBaseServiceHelper("hrcs_msgcenter").queryOne(401L).getDynamicObjectCollection("entryentity").get(0);
        return entry.getString("handlestatus") + " " + entry.getString("consumemsg");
    }

    @Test
    void matchingPersonGetsTheSchemeRolesAndTheOtherLosesHisRelation() {
        assertNull(consume(501L));

        // The matching person's file 5001 receives both scheme roles, R7 and R8, as sourcetype "4"
        // relations of scheme 85.
        DynamicObject[] assigned = rowsOf("hrcs_userrolerelat", "permfile", 5001L, "sourcetype", "4", "scheme", 85L);
        assertEquals(List.of("R7", "R8"), List.of(assigned[0].getString("role"), assigned[1].getString("role")));
        // The R8 relation, the role saved with a function, org and includesub, is stored with
        // customenable "1".
        assertEquals("1", assigned[1].getString("customenable"));
        assertEquals(0, rowsOf("hrcs_userrolerelat", "id", 7001L).length);
        assertEquals(1, rowsOf("hrcs_permlog", "logtype", 1045L, "role", "R7").length);
        DynamicObject record = rowsOf("hrcs_dynaapplyrecord", "scene", 90L)[0];
        assertEquals("7001", record.getString("cancelrelats"));
        assertEquals(2, record.getString("assignrelats").split(",").length);
        DynamicObject trace = rowsOf("hrcs_dynamsgdealtrace", "message", 401L)[0];
        // The trace stores deal status "1" with assign source 91 and cancel source 92.
        assertEquals("1 91 92", trace.getString("dealstatus") + " " + trace.getString("assignds") + " " + trace.getString("cancelds"));
        DynamicObject schemeRow = trace.getDynamicObjectCollection("schemeentry").get(0);
        assertEquals("[5001] [7001]", schemeRow.getString("assign_permfile") + " " + schemeRow.getString("cancel_relats"));
        assertEquals(2, trace.getDynamicObjectCollection("ruleparamcalentry").size());
        assertEquals("1 动态权限处理完成", reported());

        // A second run for the same record still leaves exactly two relations on file 5001, so
        // assignment does not duplicate rows.
        consume(501L);
        assertEquals(2, rowsOf("hrcs_userrolerelat", "permfile", 5001L).length);
    }

    /**
     * Every early exit returns a failed result whose message contains the reason, traces deal
     * status "2", reports "3" with the failure text to the message center, and leaves only
     * relation 7001 in place.
     */
    private void assertEarlyExit(long recordId, String reason) {
        HRMServiceResult result = consume(recordId);

        assertTrue(result != null && !result.isSuccess() && result.getMessage().contains(reason), String.valueOf(result));
        DynamicObject trace = rowsOf("hrcs_dynamsgdealtrace", "message", 401L)[0];
        assertEquals("2", trace.getString("dealstatus"));
        assertTrue(reported().startsWith("3 动态权限处理失败:") && reported().contains(reason), reported());
        assertEquals(1, rowsOf("hrcs_userrolerelat").length);
    }

    @Test
    void missingChangeDataEndsEarly() {
        assertEarlyExit(999L, "getChgInfoByRecordId return null");
    }

    @Test
    void missingSceneEndsEarly() {
        new HRBaseServiceHelper("hrcs_dynascene").delete(new Object[]{90L});
        assertEarlyExit(501L, "scene is empty");
    }

    @Test
    void dataSourceOfAnotherBillEndsEarly() {
        // Overwrites data source 91 with a billsource, after which the consumer finds no assign
        // source.
        save("hrcs_dynads", "id", 91L, "dstype", "assign", "publisher", 70L, "chginfoapi", 95L, "billsource", "hpfs_hirebill");
        assertEarlyExit(501L, "assignDs is empty");
    }

    @Test
    void personsWithoutUsersEndEarly() {
        new HRBaseServiceHelper("hrpi_personuserrel").deleteByFilter(new QFilter[]{new QFilter("person", "in", List.of(701L, 702L))});
        assertEarlyExit(501L, "dsPersonList is empty");
    }

    @Test
    void noEnabledSchemeEndsEarly() {
        // Overwrites scheme 85 with enable "0" and no role entries, leaving the scene with no
        // enabled scheme.
        save("hrcs_dynascheme", "id", 85L, "scene", 90L, "enable", "0", "condition", "laborreltype=11");
        assertEarlyExit(501L, "schemeList is empty");
    }

    @Test
    void traceOfAFailedContextHasNoSchemeRows() {
        // A context given only a start time and a failed status, with no schemes, traces an empty
        // dynadsperson and no scheme rows.
        DynaPermConsumeContext context = new DynaPermConsumeContext(401L, 70L, "T1");
        context.setDealStartTime(new Date());
        context.setDealStatusAndResult("2", "boom");

        DynaPermDealTraceService.writeDealTraceLog(context);
        // Adds file 5001 to the scheme's files to assign, and the trace for T2 then shows it as
        // "[5001]".
        DynaScheme scheme = new DynaScheme(85L, "laborreltype=11", Map.of());
        scheme.getNeedAssignPermFiles().add(5001L);
        DynaPermConsumeContext finished = new DynaPermConsumeContext(401L, 70L, "T2");
        finished.setSchemeList(List.of(scheme));
        finished.setDealStatusAndResult("1", "success");
        DynaPermDealTraceService.writeDealTraceLog(finished);

        DynamicObject failed = rowsOf("hrcs_dynamsgdealtrace", "traceid", "T1")[0];
        assertEquals("2 boom  0", failed.getString("dealstatus") + " " + failed.getString("dealresult") + " "
                + failed.getString("dynadsperson") + " " + failed.getDynamicObjectCollection("schemeentry").size());
        DynamicObject done = rowsOf("hrcs_dynamsgdealtrace", "traceid", "T2")[0];
        assertEquals("[5001]", done.getDynamicObjectCollection("schemeentry").get(0).getString("assign_permfile"));
    }
}
