/*
 * How the rule parameters of a scheme were worked out for one person: the parameters, the way
 * (calmode) and the service the values came from, what went in, what came out, and the values.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.List;

public class RuleParamCalResult {

    private final Long schemeId;

    private final List<Long> ruleParamIds;

    private final String calMode;

    private final String appNumber;

    private final String mserviceClass;

    private final String mserviceMethod;

    private final String apiInParam;

    private final String apiResult;

    private final String ruleParamVal;

    public RuleParamCalResult(Long schemeId, List<Long> ruleParamIds, String calMode, String[] service, String apiInParam,
            String apiResult, String ruleParamVal) {
        this.schemeId = schemeId;
        this.ruleParamIds = ruleParamIds;
        this.calMode = calMode;
        this.appNumber = service[0];
        this.mserviceClass = service[1];
        this.mserviceMethod = service[2];
        this.apiInParam = apiInParam;
        this.apiResult = apiResult;
        this.ruleParamVal = ruleParamVal;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public List<Long> getRuleParamIds() {
        return ruleParamIds;
    }

    public String getCalMode() {
        return calMode;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getMserviceClass() {
        return mserviceClass;
    }

    public String getMserviceMethod() {
        return mserviceMethod;
    }

    public String getApiInParam() {
        return apiInParam;
    }

    public String getApiResult() {
        return apiResult;
    }

    public String getRuleParamVal() {
        return ruleParamVal;
    }
}
