/*
 * Data rules of one assignment as a filter. A data rule (hrcs_datarule) is one condition:
 * property, compare, value; the rules granted together are alternatives. A custom assignment
 * intersects its own rules with the role's, or replaces them; otherwise the role's rules apply.
 * null means unrestricted.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class HRDataPermServiceHelper {

    public static QFilter getSingleUserRoleDataRuleQFilter(String entityNum, UserRoleInfo userRoleInfo,
            Map<String, List<String>> roleDataRuleMap, Map<Long, List<String>> userDataRuleMap) {
        QFilter roleFilter = dataRuleQFilter(roleDataRuleMap.get(userRoleInfo.getRoleId()));
        QFilter userFilter = dataRuleQFilter(userDataRuleMap.get(userRoleInfo.getRelatId()));
        if (!userRoleInfo.getCustomenable()) {
            return roleFilter;
        }
        if (!userRoleInfo.isDataIntersection() || roleFilter == null) {
            return userFilter;
        }
        return userFilter == null ? roleFilter : roleFilter.and(userFilter);
    }

    private static QFilter dataRuleQFilter(List<String> dataRuleIds) {
        if (CollectionUtils.isEmpty(dataRuleIds)) {
            return null;
        }
        QFilter result = null;
        for (DynamicObject dataRule : new HRBaseServiceHelper("hrcs_datarule").query("property,compare,value",
                new QFilter[]{new QFilter("id", "in", dataRuleIds)})) {
            result = HRPermCommonUtil.qFilterOr(result, new QFilter(dataRule.getString("property"),
                    dataRule.getString("compare"), dataRule.get("value")));
        }
        return result;
    }
}
