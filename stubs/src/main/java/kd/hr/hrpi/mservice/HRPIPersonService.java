/*
 * Stand-in for the person app's (hrpi) person service: a person's system user is the user of its
 * hrpi_personuserrel object in the store.
 */
package kd.hr.hrpi.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRPIPersonService {
    private HRPIPersonService() {
    }

    /** {data: {personId: {user: userId or null}}} for every person asked for. */
    public static Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> params) {
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrpi_personuserrel");
        Map<Long, Map<String, Object>> users = new HashMap<>();
        for (Long personId : params.get("person")) {
            DynamicObject rel = relHelper.queryOne("user", new QFilter[]{new QFilter("person", "=", personId)});
            Map<String, Object> user = new HashMap<>();
            user.put("user", rel == null ? null : rel.get("user_id"));
            users.put(personId, user);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", users);
        return result;
    }
}
