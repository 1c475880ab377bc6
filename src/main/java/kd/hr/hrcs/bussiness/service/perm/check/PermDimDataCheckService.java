/*
 * Which call sources a dimension rule applies to: the rule's auth range (hrcs_entityctrl
 * authrange) lists the sources it covers, comma-separated ("list", "f7", ...); an empty range
 * covers every source.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class PermDimDataCheckService {

    /**
     * 去除共享类型不含调用源的规则（原地修改）
     */
    public static void filterDimAuthRange(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String methodSource) {
        roleDimPropRelat.values().forEach(rules -> rules.removeIf(rule -> !isInAuthRange(rule.getAuthRange(), methodSource)));
    }

    /**
     * 共享类型为空或含调用源
     */
    public static boolean isInAuthRange(String authRange, String methodSource) {
        return HRStringUtils.isEmpty(authRange)
                || Arrays.stream(authRange.split(",")).map(String::trim).anyMatch(methodSource::equals);
    }
}
