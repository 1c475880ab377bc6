/*
 * Stand-in for the HR base library's data range of a custom role assignment: org ranges and
 * dimension groups per HR BU capability function, data rules, base-data rules and field permissions.
 */
package kd.hr.hbp.common.model.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataRangeParam {
    private final Map<Long, UserBucaPermDataParam> bucaPermData = new LinkedHashMap<>();
    private final List<EntityFieldPermParam> fieldPermParams = new ArrayList<>();
    private final List<EntityDataRuleParam> dataRuleParams = new ArrayList<>();
    private final List<EntityBdDataRuleParam> bdDataRuleParams = new ArrayList<>();

    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public List<EntityFieldPermParam> getFieldPermParams() {
        return fieldPermParams;
    }

    public List<EntityDataRuleParam> getDataRuleParams() {
        return dataRuleParams;
    }

    public List<EntityBdDataRuleParam> getBdDataRuleParams() {
        return bdDataRuleParams;
    }
}
