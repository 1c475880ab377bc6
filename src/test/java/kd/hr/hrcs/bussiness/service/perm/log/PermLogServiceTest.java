/*
 * Tests PermLogService in two roles: writing a role-operation log with before and after snapshots,
 * and consuming a message that lists log ids. The consumer passes each listed log to the handler
 * class registered for its log type, marks it handled on success, and reports to the
 * message-center entry named in the message. Tests cover a working handler, a throwing one and a
 * message body that is not built by base64(map).
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.StoreTest;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

class PermLogServiceTest extends StoreTest {
    private final HRBaseServiceHelper logs = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * Every model has number "R1" and differs only in name, so a snapshot's name shows whether it
     * came from the before or the after model.
     */
    private static RoleInfoLogModel role(String name) {
        RoleInfoLogModel model = new RoleInfoLogModel();
        model.setNumber("R1");
        model.setName(name);
        return model;
    }

    /**
     * The tests pass "A", "D", "M" and so on as the role id of each logged operation, so this
     * lookup picks out the log of one operation.
     */
    private DynamicObject logOf(String roleId) {
        return logs.query("id", new QFilter[]{new QFilter("role", "=", roleId)})[0];
    }

    @Test
    void roleOperationsAreLoggedWithTheirTypeAndSnapshots() {
        // add passes no before model and del passes no after model, while modify and copy pass
        // both.
        PermLogService.initPermLog("add", null, role("new"), "A");
        PermLogService.initPermLog("del", role("old"), null, "D");
        PermLogService.initPermLog("modify", role("old"), role("new"), "M");
        PermLogService.initPermLog("copy", role("old"), role("copy"), "C");

        // add is logged as type 1010 on entity hrcs_newrole together with a button name, del as
        // 1030 on hrcs_role, modify as 1025 on hrcs_modifyrole and copy as 1015.
        assertEquals("1010 hrcs_newrole 新增", logOf("A").getString("logtype") + " " + logOf("A").getString("opentitytype")
                + " " + logOf("A").getString("opbtnname"));
        assertEquals("1030 hrcs_role", logOf("D").getString("logtype") + " " + logOf("D").getString("opentitytype"));
        assertEquals("1025 hrcs_modifyrole", logOf("M").getString("logtype") + " " + logOf("M").getString("opentitytype"));
        assertEquals(1015L, logOf("C").getLong("logtype"));
        // The snapshots are JSON of the model's number and name, e.g. the modify log's before data
        // holds name "old".
        assertEquals("{\"number\":\"R1\",\"name\":\"old\"}", logOf("M").getString("beforeopdata"));
        assertEquals("{\"number\":\"R1\",\"name\":\"new\"}", logOf("A").getString("afteropdata"));
        assertFalse(logOf("A").getBoolean("hashandle"));
    }

    @Test
    void consumerHandsUnhandledLogsToTheirHandlerAndReportsToTheMessageCenter() {
        // Log type 1010, the type add produces, is bound to a handler class by name.
        save("hrcs_permlogtype", "id", 1010L, "handlerclass", "kd.hr.app.perm.PermLogHandler");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(fill(new DynamicObject(new EntryType("entryentity")), "msgsubno", "S1", "recstatus", "B"));
        save("hrcs_msgcenter", "id", 401L, "entryentity", entries);
        PermLogService.initPermLog("add", null, role("new"), "A");
        PermLogService.initPermLog("add", null, role("new"), "B");
        HashMap<String, Object> content = new HashMap<>();
        content.put("permLogId", new ArrayList<>(List.of((Long) logOf("A").getPkValue())));
        DynamicObject message = fill(new DynamicObject(new DynamicObjectType("message")), "msgcontent", base64(content),
                "msgcenterbo", 401L, "msgsubno", "S1", "msgbusinesstype", 80L);

        assertTrue(new PermLogService().consumerDyPermLog(message).isSuccess());

        assertTrue(logOf("A").getBoolean("hashandle"));
        assertFalse(logOf("B").getBoolean("hashandle"));
        DynamicObject entry = new HRBaseServiceHelper("hrcs_msgcenter").queryOne(401L).getDynamicObjectCollection("entryentity").get(0);
        // A handled message sets handle status "1" and recstatus "C" on subscriber entry S1, with
        // the consume message text.
        assertEquals("1 C 权限日志处理完成。", entry.getString("handlestatus") + " " + entry.getString("recstatus") + " "
                + entry.getString("consumemsg"));
    }

    /** A log type's handler that fails. */
    public static class FailingHandler {
        /**
         * Always throws, so a log of type 1010 fails in the consumer while this class is
         * registered as the handler.
         */
        public Object doHandler(DynamicObject permLog) {
            throw new IllegalStateException("handler failed");
        }
    }

    @Test
    void failingHandlerIsReportedAsFailed() {
        save("hrcs_permlogtype", "id", 1010L, "handlerclass", FailingHandler.class.getName());
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(fill(new DynamicObject(new EntryType("entryentity")), "msgsubno", "S1", "recstatus", "B"));
        save("hrcs_msgcenter", "id", 401L, "entryentity", entries);
        PermLogService.initPermLog("add", null, role("new"), "A");
        HashMap<String, Object> content = new HashMap<>();
        content.put("permLogId", new ArrayList<>(List.of((Long) logOf("A").getPkValue())));
        DynamicObject message = fill(new DynamicObject(new DynamicObjectType("message")), "msgcontent", base64(content),
                "msgcenterbo", 401L, "msgsubno", "S1");

        new PermLogService().consumerDyPermLog(message);

        // The failing log stays unhandled, and its entry gets handle status "3" while recstatus
        // stays "B".
        assertFalse(logOf("A").getBoolean("hashandle"));
        DynamicObject entry = new HRBaseServiceHelper("hrcs_msgcenter").queryOne(401L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3 B", entry.getString("handlestatus") + " " + entry.getString("recstatus"));
    }

    @Test
    void unreadableMessageIsReportedAsFailed() {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(fill(new DynamicObject(new EntryType("entryentity")), "msgsubno", "S1", "recstatus", "B"));
        save("hrcs_msgcenter", "id", 401L, "entryentity", entries);
        // A literal msgcontent rather than one built by base64(map).
        DynamicObject message = fill(new DynamicObject(new DynamicObjectType("message")), "msgcontent", "bm90IGEgbWFw",
                "msgcenterbo", 401L, "msgsubno", "S1");

        // The consumer still returns success here, while the message-center entry records handle
        // status "3".
        assertTrue(new PermLogService().consumerDyPermLog(message).isSuccess());

        DynamicObject entry = new HRBaseServiceHelper("hrcs_msgcenter").queryOne(401L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3 B", entry.getString("handlestatus") + " " + entry.getString("recstatus"));
    }
}
