/*
 * Stand-in for the platform's licence server: it always refuses.
 */
package kd.bos.servicehelper.license;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds,
            Map<String, List<String>> appEntityMap) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("message", "no licence is available for users " + userIds);
        return result;
    }
}
