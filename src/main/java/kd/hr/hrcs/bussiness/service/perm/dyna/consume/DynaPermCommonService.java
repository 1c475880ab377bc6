/*
 * Reading a personnel change through the change-info API a data source names (hrcs_chginfoapi:
 * appnumber, mserviceclass, mservicemethod; called with the change record id).
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;

public class DynaPermCommonService {

    /**
     * 通过变动信息API获取变动信息，失败时为空
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getChgInfoMapByRecordIdAndApiId(Long recordId, Long apiId) {
        // The api id comes from a data source's chginfoapi. A missing record gives an empty map
        // rather than null, so callers read the result without a null check.
        DynamicObject api = new HRBaseServiceHelper("hrcs_chginfoapi").queryOne(apiId);
        if (api == null) {
            return new HashMap<>(0);
        }
        // Calls the microservice the record names, passing the change record id as the only
        // argument.
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRService(api.getString("appnumber"),
                api.getString("mserviceclass"), api.getString("mservicemethod"), new Object[]{recordId});
        // Only a Boolean TRUE under "success" counts. A string "true", a false flag or a missing
        // data value all give the empty map.
        if (!Boolean.TRUE.equals(response.get("success")) || response.get("data") == null) {
            return new HashMap<>(0);
        }
        return (Map<String, Object>) response.get("data");
    }

    @SuppressWarnings("unchecked")
    public static ChgInfoResult chgInfoMap2Result(Map<String, Object> chgInfoMap) {
        ChgInfoResult result = new ChgInfoResult();
        // billId keeps its raw object type, while bill source and number become strings.
        result.setBillId(chgInfoMap.get("billId"));
        result.setBillSource(objectToString(chgInfoMap.get("billSource")));
        result.setBillNo(objectToString(chgInfoMap.get("billNo")));
        // Each change row may carry an hrpi_depemp map whose boid becomes an employment record id;
        // rows without one are skipped. A missing "data" key yields no ids, which makes
        // calDsPersonList return no persons.
        for (Map<String, Object> change : (List<Map<String, Object>>) chgInfoMap.getOrDefault("data", List.of())) {
            Map<String, Object> depemp = (Map<String, Object>) change.get("hrpi_depemp");
            if (depemp != null && depemp.get("boid") != null) {
                result.getDepempIds().add(((Number) depemp.get("boid")).longValue());
            }
        }
        return result;
    }

    public static String objectToString(Object value) {
        // Null becomes an empty string rather than "null".
        return value == null ? "" : value.toString();
    }
}
