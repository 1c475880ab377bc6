/*
 * The data rules of a role on one app#entity: entity rules by data rule id, base-data rules by
 * property ("emptyFlag" marks a header without rules of that kind).
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Map;

public class RoleDataRuleMainModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, RoleDataRuleEntryModel> dataRuleMap;

    private Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap;

    public Map<String, RoleDataRuleEntryModel> getDataRuleMap() {
        return dataRuleMap;
    }

    public void setDataRuleMap(Map<String, RoleDataRuleEntryModel> dataRuleMap) {
        this.dataRuleMap = dataRuleMap;
    }

    public Map<String, RoleBdDataRuleEntryModel> getBdDataRuleMap() {
        return bdDataRuleMap;
    }

    public void setBdDataRuleMap(Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap) {
        this.bdDataRuleMap = bdDataRuleMap;
    }

    @Override
    public String toString() {
        return "{rules=" + (dataRuleMap == null ? null : dataRuleMap.keySet()) + ", bdRules="
                + (bdDataRuleMap == null ? null : bdDataRuleMap.keySet()) + "}";
    }
}
