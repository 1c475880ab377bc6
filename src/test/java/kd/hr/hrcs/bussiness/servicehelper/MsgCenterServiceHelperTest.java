/*
 * Tests that MsgCenterServiceHelper.updateConsumeMsgInfo writes a consumer's report onto the
 * message-center entry whose msgsubno matches and leaves the other entries unchanged. A failure
 * report keeps recstatus "B", and a handle status of "1" moves it to "C".
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;

class MsgCenterServiceHelperTest extends StoreTest {
    private final HRBaseServiceHelper msgCenters = new HRBaseServiceHelper("hrcs_msgcenter");

    @BeforeEach
    void saveMsgCenter() {
        // Two subscriber entries, A at index 0 and B at index 1, both start with recstatus "B".
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (String subNo : new String[]{"A", "B"}) {
            entries.add(fill(new DynamicObject(new EntryType("entryentity")), "msgsubno", subNo, "recstatus", "B"));
        }
        save("hrcs_msgcenter", "id", 1L, "entryentity", entries);
    }

    /**
     * Sends one report for center 1 with fixed business type 80, the subscriber, the status and
     * the text.
     */
    private static void report(String subNo, String handleStatus, String text) {
        Map<String, Object> report = new HashMap<>();
        report.put("msgCenterId", 1L);
        report.put("msgSubNo", subNo);
        report.put("businessTypeId", 80L);
        report.put("handleStatus", handleStatus);
        report.put("consumeMsg", text);
        MsgCenterServiceHelper.updateConsumeMsgInfo(report);
    }

    private DynamicObject entry(int index) {
        return msgCenters.queryOne(1L).getDynamicObjectCollection("entryentity").get(index);
    }

    @Test
    void reportsLandOnTheSubscribersEntry() {
        // Status "3" sets handlestatus and consumemsg on entry B only, leaves its recstatus at "B"
        // and gives A no handle status.
        report("B", "3", "failed");

        assertEquals("B", entry(1).getString("recstatus"));
        assertEquals("3", entry(1).getString("handlestatus"));
        assertEquals("failed", entry(1).getString("consumemsg"));
        assertNull(entry(0).getString("handlestatus"));

        // Status "1" changes B's recstatus to "C" and replaces its message, while A stays at "B".
        report("B", "1", "done");

        assertEquals("C", entry(1).getString("recstatus"));
        assertEquals("done", entry(1).getString("consumemsg"));
        assertEquals("B", entry(0).getString("recstatus"));
    }
}
