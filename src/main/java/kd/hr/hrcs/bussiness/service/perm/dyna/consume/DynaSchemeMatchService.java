/*
 * Rule parameters of the schemes (hrcs_dynaruleparam: number, field = the property of the personnel
 * file that gives its value) and scheme conditions over them: clauses "number=value" or
 * "number!=value" joined by " and ".
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamCalResult;

public class DynaSchemeMatchService {

    /**
     * Written into each RuleParamCalResult to record where the values came from; it is not invoked
     * here.
     */
    private static final String[] ERMAN_FILE_SERVICE = {"hspm", "IHSPMService", "getErmanFileByDepempId"};

    /**
     * 计算每个方案的规则参数在每个人员上的值
     */
    public static void setAllRuleParamsToContext(DynaPermConsumeContext context) {
        HRBaseServiceHelper ruleParamHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        for (DynaScheme scheme : context.getSchemeList()) {
            for (DynaDsPerson person : context.getDsPersonList()) {
                StringBuilder read = new StringBuilder();
                StringBuilder values = new StringBuilder();
                for (Map.Entry<Long, String> param : scheme.getRuleParams().entrySet()) {
                    // The rule parameter's field is the personnel-file property to read. Ids come
                    // from getDynaSchemeByScene, which keeps only parameters it found.
                    DynamicObject ruleParam = ruleParamHelper.queryOne(param.getKey());
                    String field = ruleParam.getString("field");
                    String value = person.getErmanFile().getString(field);
                    // Keyed by parameter number, the name the condition uses, so isMatch can look
                    // it up. The map lives on the person and is shared by all schemes.
                    person.getRuleParamValues().put(param.getValue(), value);
                    read.append(field).append('=').append(value).append(';');
                    values.append(param.getValue()).append('=').append(value).append(';');
                }
                // One result per scheme and person, holding the fields read and the number=value
                // pairs; field x with value 1 gives "x=1;".
                scheme.getRuleParamCalResults().add(new RuleParamCalResult(scheme.getId(),
                        new ArrayList<>(scheme.getRuleParams().keySet()), "field", ERMAN_FILE_SERVICE,
                        String.valueOf(person.getErmanFile().getPkValue()), read.toString(), values.toString()));
            }
        }
    }

    /**
     * 人员的规则参数值是否满足方案条件
     */
    public static boolean isMatch(DynaScheme scheme, DynaDsPerson person) {
        // Every clause must hold. "a=1 and b!=2" matches a=1, b=3; with b=2 the second clause
        // fails.
        for (String clause : scheme.getCondition().split(" and ")) {
            // "!=" is checked first, since a "!=" clause also contains "=".
            boolean notEqual = clause.contains("!=");
            String[] sides = clause.split(notEqual ? "!=" : "=", 2);
            // A number with no value reads as null, so an "=" clause on it fails and a "!=" clause
            // holds.
            String actual = person.getRuleParamValues().get(sides[0].trim());
            // A clause fails when the values are equal under "!=", or unequal under "=".
            if (HRStringUtils.equals(actual, sides[1].trim()) == notEqual) {
                return false;
            }
        }
        return true;
    }
}
