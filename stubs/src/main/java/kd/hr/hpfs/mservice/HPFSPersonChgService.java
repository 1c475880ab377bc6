/*
 * Stand-in for the personnel-change app's (hpfs) change service: change records are hpfs_chgrecord
 * objects in the store (billid, billsource, billno, and one entryentity row per changed employment
 * record, holding its boid as depemp).
 */
package kd.hr.hpfs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HPFSPersonChgService {
    private HPFSPersonChgService() {
    }

    /** {success, errorMsg, data: {billId, billSource, billNo, data: [{hrpi_depemp: {boid}}, ..]}}. */
    public static Map<String, Object> getChgInfoByRecordId(Object recordId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").queryOne(recordId);
        result.put("success", record != null);
        if (record == null) {
            result.put("errorMsg", "change record " + recordId + " not found");
            return result;
        }
        ArrayList<Map<String, Object>> changes = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> depemp = new HashMap<>();
            depemp.put("boid", row.getLong("depemp"));
            Map<String, Object> change = new HashMap<>();
            change.put("hrpi_depemp", depemp);
            changes.add(change);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("billId", record.get("billid"));
        data.put("billSource", record.get("billsource"));
        data.put("billNo", record.get("billno"));
        data.put("data", changes);
        result.put("data", data);
        return result;
    }
}
