package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

public class MsgCenterRetryTaskTest {
    private static final DBRoute HMP = DBRoute.of("hmp");
    static final List<DynamicObject> RECEIVED = new ArrayList<>();
    private final HRBaseServiceHelper msgCenters = new HRBaseServiceHelper("hrcs_msgcenter");
    private TXHandle tx;

    /** A subscriber's consumer: handles the message when its sub-number ends with "ok". */
    public static void consume(DynamicObject msgRecord) {
        RECEIVED.add(msgRecord);
        Map<String, Object> report = new HashMap<>();
        report.put("msgCenterId", msgRecord.getLong("msgcenterbo"));
        report.put("msgSubNo", msgRecord.get("msgsubno"));
        report.put("businessTypeId", msgRecord.getLong("msgbusinesstype"));
        boolean ok = msgRecord.getString("msgsubno").endsWith("ok");
        report.put("handleStatus", ok ? "1" : "3");
        report.put("consumeMsg", ok ? "done" : "failed");
        MsgCenterServiceHelper.updateConsumeMsgInfo(report);
    }

    @BeforeEach
    void begin() {
        tx = TX.requiresNew();
        RECEIVED.clear();
        HRDBUtil.executeBatch(HMP, "DELETE FROM t_hrcs_msgcenterentry", Collections.singletonList(new Object[0]));
        HRDBUtil.executeBatch(HMP, "DELETE FROM t_hrcs_msgcenter", Collections.singletonList(new Object[0]));
        DynamicObject publisher = new HRBaseServiceHelper("hrcs_msgpublisher").generateEmptyDynamicObject();
        publisher.set("id", 70L);
        publisher.set("msgbusinesstype", 80L);
        publisher.set("msgaction", 90L);
        new HRBaseServiceHelper("hrcs_msgpublisher").save(new DynamicObject[]{publisher});
        DynamicObject subscriber = new HRBaseServiceHelper("hrcs_msgsubscriber").generateEmptyDynamicObject();
        subscriber.set("id", 60L);
        subscriber.set("consumerclass", MsgCenterRetryTaskTest.class.getName());
        subscriber.set("consumermethod", "consume");
        new HRBaseServiceHelper("hrcs_msgsubscriber").save(new DynamicObject[]{subscriber});
    }

    @AfterEach
    void rollBack() {
        tx.markRollback();
        tx.close();
    }

    private void saveMsg(long id, int retryTimes, long ageSeconds, String... subNoAndStatus) {
        DynamicObject msg = msgCenters.generateEmptyDynamicObject();
        msg.set("id", id);
        msg.set("number", "MSG" + id);
        msg.set("msgcontent", "content" + id);
        msg.set("msgpublisher", 70L);
        msg.set("retrytimes", retryTimes);
        Timestamp created = new Timestamp(System.currentTimeMillis() - ageSeconds * 1000L);
        HRDBUtil.executeBatch(HMP, "INSERT INTO t_hrcs_msgcenter (fid, fretrytimes, fcreatetime) VALUES (?, ?, ?)",
                Collections.singletonList(new Object[]{id, retryTimes, created}));
        for (int i = 0; i < subNoAndStatus.length; i += 2) {
            DynamicObject entry = new DynamicObject(new EntryType("entryentity"));
            entry.set("id", id * 10 + i);
            entry.set("msgsubno", subNoAndStatus[i]);
            entry.set("subscriber", 60L);
            entry.set("recstatus", subNoAndStatus[i + 1]);
            msg.getDynamicObjectCollection("entryentity").add(entry);
            HRDBUtil.executeBatch(HMP, "INSERT INTO t_hrcs_msgcenterentry (fentryid, fid, fmsgsubno, frecstatus) VALUES (?, ?, ?, ?)",
                    Collections.singletonList(new Object[]{id * 10 + i, id, subNoAndStatus[i], subNoAndStatus[i + 1]}));
        }
        msgCenters.save(new DynamicObject[]{msg});
    }

    private Map<String, String> statusBySubNo(long id) {
        return msgCenters.queryOne(id).getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(e -> e.getString("msgsubno"), e -> e.getString("recstatus")));
    }

    private List<String> warnedSubNos() {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_msgwarning").query("msgsubno", new QFilter[0]))
                .map(w -> w.getString("msgcenter") + ":" + w.getString("msgsubno")).sorted().collect(Collectors.toList());
    }

    @Test
    void dueRecordsArePushedAgainCountedAndWarned() {
        saveMsg(1L, 0, 300, "1-ok", "B", "1-bad", "B", "1-done", "C");
        saveMsg(2L, 0, 30, "2-bad", "B");
        saveMsg(3L, 1, 120, "3-bad", "B");
        saveMsg(4L, 1, 240, "4-ok", "B");
        saveMsg(5L, 2, 600, "5-bad", "B", "5-bad2", "B");
        saveMsg(6L, 2, 300, "6-bad", "B");

        new MsgCenterRetryTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(Map.of("1-ok", "C", "1-bad", "B", "1-done", "C"), statusBySubNo(1L));
        assertEquals(Map.of("4-ok", "C"), statusBySubNo(4L));
        assertEquals(List.of(1, 0, 1, 2, 3, 2), Arrays.stream(msgCenters.loadDynamicObjectArray(new Object[]{1L, 2L, 3L, 4L, 5L, 6L}))
                .map(m -> m.getInt("retrytimes")).collect(Collectors.toList()));
        assertNotNull(msgCenters.queryOne(1L).getDate("modifytime"));
        assertNull(msgCenters.queryOne(2L).getDate("modifytime"));
        assertEquals(List.of("1:1-bad", "5:5-bad", "5:5-bad2"), warnedSubNos());

        DynamicObject pushed = RECEIVED.get(0);
        assertEquals(1L, pushed.getLong("msgcenterbo"));
        assertEquals("content1", pushed.getString("msgcontent"));
        assertEquals(80L, pushed.getLong("msgbusinesstype"));
        assertEquals(90L, pushed.getLong("msgaction"));
    }
}
