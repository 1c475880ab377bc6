/*
 * The strategy class a strategy type names (hrcs_strategy.classname) for the managed strategies:
 * per org, the HR org that the org's enabled employee ("emp") or org strategy entry names for the
 * type's business field, or for all fields the HR org of the strategy header itself.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;

public class ManageStrategyHrbuService {

    public Map<Long, Map<String, Object>> setResultMap(DynamicObject strategyType, List orgIds, String objectType,
            Boolean isAllField) {
        boolean emp = "emp".equals(objectType);
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Object orgId : orgIds) {
            Long id = ((Number) orgId).longValue();
            if (!Boolean.TRUE.equals(isAllField)) {
                result.put(id, emp ? StrategyServiceHelper.getHrbuFromManageEmpStrategy(id, strategyType.getLong("bussinessfield.id"))
                        : StrategyServiceHelper.getHRBUFromManageOrgStrategy(id, strategyType.getLong("bussinessfield.id")));
                continue;
            }
            DynamicObject strategy = emp ? StrategyServiceHelper.getEmpStrategyByOrg(id) : StrategyServiceHelper.getOrgStrategyByOrg(id);
            Map<String, Object> header = new HashMap<>(4);
            if (strategy != null) {
                header.put("type", "strategy");
                header.put("id", strategy.getLong("id"));
                header.put("hrbu", strategy.getDynamicObject("hrbu"));
            }
            result.put(id, header);
        }
        return result;
    }
}
