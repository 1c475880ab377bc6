/*
 * Tests the message-center retry task. Each record is written to the store and to the raw SQL
 * tables on route hmp, with its creation time set back by a given age and one status per
 * subscriber entry. Running the task once pushes due records again to the subscriber's consumer
 * method, raises their retry count, stamps a modify time, and writes warnings for record 5, whose
 * change record cannot be consumed. Records not yet due keep their count and have no modify time.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelperTest;

class MsgCenterRetryTaskTest extends StoreTest {
    /**
     * Route for the direct SQL writes that mirror the stored records.
     */
    private static final DBRoute HMP = DBRoute.of("hmp");
    private final HRBaseServiceHelper msgCenters = new HRBaseServiceHelper("hrcs_msgcenter");

    @BeforeAll
    static void noConsumeDelay() {
        // Set once for the test class, before any test runs.
        System.setProperty("isDynaPermConsumeDelay", "false");
    }

    /**
     * Runs one statement as a one-row batch.
     */
    private static void sql(String sql, Object... params) {
        HRDBUtil.executeBatch(HMP, sql, Collections.singletonList(params));
    }

    @BeforeEach
    void saveParties() {
        // Entries are deleted before headers, because the rows are inserted by hand.
        sql("DELETE FROM t_hrcs_msgcenterentry");
        sql("DELETE FROM t_hrcs_msgcenter");
        save("hbss_action", "id", 300L, "name", "hire");
        save("hrcs_msgpublisher", "id", 70L, "msgbusinesstype", 80L, "msgaction", 300L);
        save("hrcs_msgsubscriber", "id", 60L, "consumerclass", PermFileSyncServiceHelper.class.getName(),
                "consumermethod", "consumerSaveMsg");
        // change record 501 is a hire that succeeds; 502 has no personnel file, so its consumer fails
        PermFileSyncServiceHelperTest.saveHire(501L, 701L, 9001L, "1", 100L);
        PermFileSyncServiceHelperTest.saveChgRecord(502L, 9999L);
    }

    /** A message-center record for the change record, in the store and in the SQL tables, with entries (subNo, status). */
    private void saveMsg(long id, long recordId, int retryTimes, long ageSeconds, String... subNoAndStatus) {
        DynamicObject msg = fill(msgCenters.generateEmptyDynamicObject(), "id", id, "number", "MSG" + id,
                "msgcontent", PermFileSyncServiceHelperTest.message(recordId, id, "").get("msgcontent"),
                "msgpublisher", 70L, "retrytimes", retryTimes);
        // fcreatetime is now minus the age; 300 seconds means five minutes ago.
        sql("INSERT INTO t_hrcs_msgcenter (fid, fretrytimes, fcreatetime) VALUES (?, ?, ?)",
                id, retryTimes, new Timestamp(System.currentTimeMillis() - ageSeconds * 1000L));
        // Arguments come in (subNo, status) pairs, so i steps by 2; entry ids are id*10+i, e.g.
        // record 5 gets 50 and 52.
        for (int i = 0; i < subNoAndStatus.length; i += 2) {
            msg.getDynamicObjectCollection("entryentity").add(fill(new DynamicObject(new EntryType("entryentity")),
                    "id", id * 10 + i, "msgsubno", subNoAndStatus[i], "subscriber", 60L, "recstatus", subNoAndStatus[i + 1]));
            sql("INSERT INTO t_hrcs_msgcenterentry (fentryid, fid, fmsgsubno, frecstatus) VALUES (?, ?, ?, ?)",
                    id * 10 + i, id, subNoAndStatus[i], subNoAndStatus[i + 1]);
        }
        msgCenters.save(new DynamicObject[]{msg});
    }

    private Map<String, String> statusBySubNo(long id) {
        return msgCenters.queryOne(id).getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(e -> e.getString("msgsubno"), e -> e.getString("recstatus")));
    }

    @Test
    void dueRecordsArePushedAgainCountedAndWarned() {
        // Record 1 has 0 retries and is 300s old, past the 60s threshold, so it is due; its entry
        // already at C stays C.
        saveMsg(1L, 501L, 0, 300, "1-a", "B", "1-done", "C");
        // Record 2 is only 30s old, so it is not due.
        saveMsg(2L, 501L, 0, 30, "2-a", "B");
        // Record 3 has 1 retry at 120s, below 180s, so it is not due; record 4 at 240s is due.
        saveMsg(3L, 501L, 1, 120, "3-a", "B");
        saveMsg(4L, 501L, 1, 240, "4-a", "B");
        // Record 5 has 2 retries at 600s, past 540s, so it is due, but its consumer fails and both
        // entries stay B. Record 6 at 300s is not due.
        saveMsg(5L, 502L, 2, 600, "5-a", "B", "5-b", "B");
        saveMsg(6L, 502L, 2, 300, "6-a", "B");

        new MsgCenterRetryTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(Map.of("1-a", "C", "1-done", "C"), statusBySubNo(1L));
        assertEquals(Map.of("4-a", "C"), statusBySubNo(4L));
        assertEquals(Map.of("2-a", "B"), statusBySubNo(2L));
        assertEquals(Map.of("5-a", "B", "5-b", "B"), statusBySubNo(5L));
        // due: 0 retries after 1 min, 1 after 3 min, 2 after 9 min
        assertEquals(List.of(1, 0, 1, 2, 3, 2), Arrays.stream(msgCenters.loadDynamicObjectArray(new Object[]{1L, 2L, 3L, 4L, 5L, 6L}))
                .map(m -> m.getInt("retrytimes")).collect(Collectors.toList()));
        assertNotNull(msgCenters.queryOne(1L).getDate("modifytime"));
        assertNull(msgCenters.queryOne(2L).getDate("modifytime"));
        assertEquals(List.of("5:5-a", "5:5-b"), Arrays.stream(new HRBaseServiceHelper("hrcs_msgwarning").query("id", new QFilter[0]))
                .map(w -> w.getString("msgcenter") + ":" + w.getString("msgsubno")).sorted().collect(Collectors.toList()));
        // Records 1 and 4 both carry change record 501, yet only one permission file exists.
        assertEquals(1, new HRBaseServiceHelper("hrcs_userpermfile").query("id", new QFilter[0]).length);
    }
}
