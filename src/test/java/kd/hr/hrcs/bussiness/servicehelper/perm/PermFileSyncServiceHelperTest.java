/*
 * Tests PermFileSyncServiceHelper, which creates or re-enables a user's permission file from a
 * hire change record or in batches from personnel files. A hire flows from a message to the change
 * record, its employment id, the personnel file, the person's user and finally a permission file
 * in the file's org, and the outcome is reported to the message center. The batch tests count each
 * rule in genPermFiles over a fixed set of users and files and check the queries that page
 * personnel files and read labour relation types.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.StoreTest;

public class PermFileSyncServiceHelperTest extends StoreTest {

    @BeforeAll
    static void noConsumeDelay() {
        System.setProperty("isDynaPermConsumeDelay", "false");
    }

    @BeforeEach
    void saveAction() {
        // Action 300 is the msgaction of every message() and is named "hire", the word that
        // appears in the file descriptions.
        save("hbss_action", "id", 300L, "name", "hire");
    }

    /** A change record of a hire: its employment record, personnel file, person and (if any) user. */
    public static void saveHire(long recordId, long person, Long user, String businessStatus, long org) {
        // Ids are derived from the record id: record 501 gives employment 1501 and personnel file
        // 2501.
        long depemp = recordId + 1000;
        saveChgRecord(recordId, depemp);
        saveErmanFile(recordId + 2000, depemp, person, businessStatus, org, 21L);
        // With a null user no person-user link or bos_user is saved, so the change names a person
        // without a user.
        if (user != null) {
            save("hrpi_personuserrel", "person", person, "user", user);
            save("bos_user", "id", user, "name", "user" + user);
        }
    }

    public static void saveChgRecord(long recordId, long depemp) {
        // Built from an empty object of the entity so that its entry collection exists before a
        // row is added.
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").generateEmptyDynamicObject();
        record.set("id", recordId);
        record.getDynamicObjectCollection("entryentity").add(fill(new DynamicObject(new EntryType("entryentity")), "depemp", depemp));
        new HRBaseServiceHelper("hpfs_chgrecord").save(new DynamicObject[]{record});
    }

    static DynamicObject saveErmanFile(long id, long depemp, long person, String businessStatus, long org, long laborrelStatus) {
        // Every file gets labour relation type 11 and file type 1; only the status, org and
        // business status vary.
        return save("hspm_ermanfile", "id", id, "name", "file" + id, "depemp", depemp, "businessstatus", businessStatus,
                "person", ref(person), "org", ref(org), "filetype", ref(1L),
                "empentrel", fill(new DynamicObject(new DynamicObjectType("empentrel")), "laborreltype", 11L, "laborrelstatus", laborrelStatus));
    }

    /** The message record a consumer takes, for the change record and the message-center record. */
    public static DynamicObject message(long recordId, long msgCenterId, String msgSubNo) {
        // Carries recordId in a base64 content map and action 300 for the hire description.
        HashMap<String, Object> content = new HashMap<>();
        content.put("recordId", recordId);
        return fill(new DynamicObject(new DynamicObjectType("message")), "msgcontent", base64(content),
                "msgcenterbo", msgCenterId, "msgsubno", msgSubNo, "msgbusinesstype", 80L, "msgaction", 300L,
                "number", "MSG" + msgCenterId, "name", "hire");
    }

    private static void saveMsgCenter(long id, String msgSubNo) {
        DynamicObject msg = new HRBaseServiceHelper("hrcs_msgcenter").generateEmptyDynamicObject();
        msg.set("id", id);
        msg.getDynamicObjectCollection("entryentity").add(fill(new DynamicObject(new EntryType("entryentity")),
                "msgsubno", msgSubNo, "recstatus", "B"));
        new HRBaseServiceHelper("hrcs_msgcenter").save(new DynamicObject[]{msg});
    }

    private static DynamicObject reportOf(long msgCenterId) {
        return new HRBaseServiceHelper("hrcs_msgcenter").queryOne(msgCenterId).getDynamicObjectCollection("entryentity").get(0);
    }

    private static DynamicObject[] permFiles() {
        return new HRBaseServiceHelper("hrcs_userpermfile").query("id", new QFilter[0]);
    }

    @Test
    void hiredPersonWithUserGetsEnabledPermFile() {
        // Business status "1", org 100.
        saveHire(501L, 701L, 9001L, "1", 100L);
        saveMsgCenter(401L, "401-1");

        HRMServiceResult result = PermFileSyncServiceHelper.consumerSaveMsg(message(501L, 401L, "401-1"));

        assertTrue(result.isSuccess());
        DynamicObject[] files = permFiles();
        assertEquals(1, files.length);
        assertEquals(9001L, files[0].getLong("user_id"));
        assertEquals(100L, files[0].getLong("org_id"));
        assertEquals("1", files[0].getString("permfileenable"));
        assertEquals("user9001", files[0].getString("username"));
        // The description includes the action name "hire" saved in setup.
        assertEquals("由人员的hire自动创建", files[0].getString("description"));
        assertEquals("C", reportOf(401L).getString("recstatus"));
    }

    @Test
    void disabledPermFileIsEnabledAgain() {
        saveHire(501L, 701L, 9001L, "1", 100L);
        // An existing disabled file for the same user and org is enabled again, with a new
        // description, rather than a second file being added.
        save("hrcs_userpermfile", "user", 9001L, "org", 100L, "permfileenable", "0", "description", "old");

        // Message center 0 is never saved here, and the test only checks the permission file.
        PermFileSyncServiceHelper.consumerSaveMsg(message(501L, 0L, "x"));

        DynamicObject[] files = permFiles();
        assertEquals(1, files.length);
        assertEquals("1", files[0].getString("permfileenable"));
        assertEquals("由人员的hire自动生效", files[0].getString("description"));
    }

    @Test
    void skippedChangesCreateNoFileAndReportSuccess() {
        // Record 501 has business status "0", 502 has a person without a user and 503 has no entry
        // rows; each is reported as success with recstatus "C" and creates no file.
        saveHire(501L, 701L, 9001L, "0", 100L);
        saveHire(502L, 702L, null, "1", 100L);
        save("hpfs_chgrecord", "id", 503L);
        for (long record = 501L; record <= 503L; record++) {
            saveMsgCenter(record - 100, "sub");

            assertTrue(PermFileSyncServiceHelper.consumerSaveMsg(message(record, record - 100, "sub")).isSuccess());
            assertEquals("C", reportOf(record - 100).getString("recstatus"));
        }
        assertEquals(0, permFiles().length);
    }

    @Test
    void changeWithoutPersonnelFileFailsAndReportsFailure() {
        // Employment 9999 has no personnel file, so consumption fails and the entry keeps
        // recstatus "B" with handle status "3".
        saveChgRecord(504L, 9999L);
        saveMsgCenter(404L, "404-1");

        HRMServiceResult result = PermFileSyncServiceHelper.consumerSaveMsg(message(504L, 404L, "404-1"));

        assertFalse(result.isSuccess());
        assertEquals("B", reportOf(404L).getString("recstatus"));
        assertEquals("3", reportOf(404L).getString("handlestatus"));
    }

    @Test
    void stepsResolveChangeFileAndUser() {
        saveHire(501L, 701L, 9001L, "1", 100L);
        // Record 505 has bill fields but no entry rows, and like the unsaved record 999 it yields
        // an empty map.
        save("hpfs_chgrecord", "id", 505L, "billid", 7L, "billno", "B-7");

        Map<String, Object> change = PermFileSyncServiceHelper.getChgInfoByRecordId(501L);
        DynamicObject[] files = PermFileSyncServiceHelper.getErmanFiles(change);

        // The change map holds the employment id under hrpi_depemp as {"boid": 1501}.
        assertEquals(Map.of("boid", 1501L), change.get("hrpi_depemp"));
        assertEquals(2501L, files[0].getLong("id"));
        assertEquals(9001L, PermFileSyncServiceHelper.getSysUserId(701L));
        assertNull(PermFileSyncServiceHelper.getSysUserId(702L));
        assertTrue(PermFileSyncServiceHelper.getChgInfoByRecordId(505L).isEmpty());
        assertTrue(PermFileSyncServiceHelper.getChgInfoByRecordId(999L).isEmpty());
        assertEquals(0, PermFileSyncServiceHelper.getErmanFiles(new HashMap<>()).length);

        // Syncing the same file and user twice leaves a single permission file.
        PermFileSyncServiceHelper.syncUserPermFile(files[0], 9001L, message(501L, 0L, "x"));
        PermFileSyncServiceHelper.syncUserPermFile(files[0], 9001L, message(501L, 0L, "x"));
        assertEquals(1, permFiles().length);
    }

    /**
     * Users 9001..9005 for persons 701..705, with personnel files 601..605 in org 100 (605 not in business),
     * 606 of a person without user, 607 in another status; permission files of 9002 (disabled) and 9003.
     */
    private static void saveBatch() {
        // For n = 1..5, person 700+n is linked to user 9000+n with file 600+n in org 100; only
        // file 605 has business status "0".
        for (long n = 1; n <= 5; n++) {
            save("hrpi_personuserrel", "person", 700 + n, "user", 9000 + n);
            save("bos_user", "id", 9000 + n, "name", "user" + (9000 + n));
            saveErmanFile(600 + n, 0L, 700 + n, n == 5 ? "0" : "1", 100L, 21L);
        }
        saveErmanFile(606L, 0L, 799L, "1", 100L, 21L);
        // File 607 belongs to person 701 but is in org 200 with status 22.
        saveErmanFile(607L, 0L, 701L, "1", 200L, 22L);
        save("hrcs_userpermfile", "user", 9002L, "org", 100L, "permfileenable", "0");
        save("hrcs_userpermfile", "user", 9003L, "org", 100L, "permfileenable", "1");
    }

    /**
     * chkRelSysUserCount is expected to be 0 in every call.
     */
    private static void assertCounts(Map<String, Object> counts, int upd, int created, int notPass, int userGone, int enabled) {
        assertEquals(List.of(upd, created, notPass, userGone, enabled, 0), Arrays.asList(counts.get("updCount"),
                counts.get("newCount"), counts.get("chkIsNotPassCount"), counts.get("chkUserIdCount"),
                counts.get("chkEnableCount"), counts.get("chkRelSysUserCount")));
    }

    @Test
    void genPermFilesCountsEachRule() {
        saveBatch();
        // a permission file whose user no longer exists
        save("hrpi_personuserrel", "person", 708L, "user", 9008L);
        save("hrcs_userpermfile", "user", 9008L, "org", 100L, "permfileenable", "1");
        saveErmanFile(608L, 0L, 708L, "1", 100L, 21L);
        List<Long> statuses = List.of(21L);

        // Status 21 matches files 601 to 606 and 608, seven in all; 607 has status 22.
        assertEquals(7, PermFileSyncServiceHelper.countErmanFilesByTerm(statuses));
        // Paging after id 601 with size 3 returns 602, 603 and 604.
        List<Map<String, Object>> page = PermFileSyncServiceHelper.listErmanFilesMapByTerm(statuses, 601L, 3);
        assertEquals(List.of(602L, 603L, 604L), page.stream().map(m -> m.get("id")).collect(Collectors.toList()));

        Map<String, Object> counts = PermFileSyncServiceHelper.genPermFiles(
                PermFileSyncServiceHelper.listErmanFilesMapByTerm(statuses, 0L, 1000));

        // 701 and 704 new, 702 re-enabled, 703 enabled already, 705 not in business, 799 no user, 708 user gone
        assertCounts(counts, 1, 2, 2, 1, 1);
        // 9008's file stays enabled even though it is counted under chkUserIdCount.
        assertEquals(Set.of(9001L, 9002L, 9003L, 9004L, 9008L), Arrays.stream(permFiles())
                .filter(f -> "1".equals(f.getString("permfileenable"))).map(f -> f.getLong("user_id")).collect(Collectors.toSet()));
        // An empty list gives every count as zero.
        assertCounts(PermFileSyncServiceHelper.genPermFiles(new ArrayList<>()), 0, 0, 0, 0, 0);
    }

    @Test
    void deprecatedBatchByTypeAndStatusClasses() {
        saveBatch();
        // Type 11 is in class 1 and type 12 in class 2; status 21 is in class 5 and status 22 in
        // class 6.
        save("hbss_laborreltype", "id", 11L, "labreltypecls", 1L, "enable", "1", "status", "C");
        save("hbss_laborreltype", "id", 12L, "labreltypecls", 2L, "enable", "1", "status", "C");
        save("hbss_laborrelstatus", "id", 21L, "labrelstatuscls", 5L);
        save("hbss_laborrelstatus", "id", 22L, "labrelstatuscls", 6L);

        // Type class 1 and status class 5 match files 601 to 606; type class 2 matches none, since
        // every saved file has type 11.
        assertEquals(6, PermFileSyncServiceHelper.getErmanFilesCount(List.of(1L), List.of(5L)));
        assertEquals(0, PermFileSyncServiceHelper.getErmanFilesCount(List.of(2L), List.of(5L)));
        // After id 602 with limit 10, the classes {1, 2} and {5, 6} return 603 to 607.
        DynamicObject[] files = PermFileSyncServiceHelper.getErmanFiles(List.of(1L, 2L), List.of(5L, 6L), 602L, 10);
        assertEquals(List.of(603L, 604L, 605L, 606L, 607L), Arrays.stream(files).map(f -> f.getLong("id")).collect(Collectors.toList()));

        Map<String, Object> counts = PermFileSyncServiceHelper.genPermFiles(
                PermFileSyncServiceHelper.getErmanFiles(List.of(1L), List.of(5L), 0L, 10));

        // The same counts as with status 21, except that no user is counted as gone, since 9008 is
        // not saved here.
        assertCounts(counts, 1, 2, 2, 0, 1);
    }

    @Test
    void laborRelationTypesAreEnabledAndDistinct() {
        save("hbss_laborreltype", "id", 11L, "enable", "1", "status", "C");
        save("hbss_laborreltype", "id", 12L, "enable", "0", "status", "C");
        save("hbss_laborreltype", "id", 13L, "enable", "1", "status", "B");
        save("hbss_laborreltype", "id", 14L, "enable", "1", "status", "C");
        // Each array is {status id, status class, labour relation types...}.
        for (long[] status : new long[][]{{21L, 5L, 11L, 12L}, {22L, 5L, 12L, 14L}, {23L, 6L, 13L}}) {
            MulBasedataDynamicObjectCollection types = new MulBasedataDynamicObjectCollection();
            for (int i = 2; i < status.length; i++) {
                types.add(fill(new DynamicObject(new EntryType("laborreltype")), "fbasedataid", ref(status[i])));
            }
            save("hbss_laborrelstatus", "id", status[0], "labrelstatuscls", status[1], "enable", "1", "status", "C", "laborreltype", types);
        }

        // Only 11 and 14 are both enabled and in status "C".
        assertEquals(List.of(11L, 14L), PermFileSyncServiceHelper.getAllLaborrelTypes());
        // Class 5 takes statuses 21 and 22, whose types 11, 12, 12 and 14 give three distinct ids,
        // including 12 although it is disabled.
        List<Long> fromStatus = PermFileSyncServiceHelper.getLaborrelTypesFromStatus(List.of(5L));
        assertEquals(Set.of(11L, 12L, 14L), Set.copyOf(fromStatus));
        assertEquals(3, fromStatus.size());
    }
}
