/*
 * The data permission of a role under one HR BU capability function, as the role data-permission
 * page keeps it: the capability function, its orgs (org id -> id, name, number, includeSub), the
 * data rules per app#entity, the dimension links switched off (dimension -> app#entity#property),
 * and its dimension groups and exclusion groups, by group id.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Only the two group maps start as empty LinkedHashMaps. The other three maps stay null until they
 * are set, and toString then prints them as null.
 */
public class RoleDataPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so the no-argument constructor leaves it at 0 until setBucaFuncId is called.
     */
    private long bucaFuncId;

    /**
     * Keyed by the org id as a string. Its detail maps are stored and handed out as given.
     */
    private Map<String, Map<String, Object>> orgMap;

    private Map<String, RoleDataRuleMainModel> appEntity2DataRules;

    private Map<String, Set<String>> roleDimRelatDisableMap;

    /**
     * Insertion order is kept, so groups iterate in the order they were added, whatever each
     * DimGrpModel's seq says.
     */
    private Map<String, DimGrpModel> dimGroupMap = new LinkedHashMap<>();

    /**
     * Exclusion groups have the same shape as dimGroupMap: group id to DimGrpModel.
     */
    private Map<String, DimGrpModel> reDimGroupMap = new LinkedHashMap<>();

    public RoleDataPermModel() {
    }

    public RoleDataPermModel(long bucaFuncId) {
        this.bucaFuncId = bucaFuncId;
    }

    public long getBucaFuncId() {
        return bucaFuncId;
    }

    public void setBucaFuncId(long bucaFuncId) {
        this.bucaFuncId = bucaFuncId;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }

    /**
     * 组织map本身（可修改）
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public Map<String, Map<String, Object>> getOrgMapWithoutProcess() {
        // Returns the same map as getOrgMap. The two annotations keep this second getter out of
        // both Jackson and fastjson output, so the org map is not written again under the name
        // orgMapWithoutProcess.
        return orgMap;
    }

    public Map<String, RoleDataRuleMainModel> getAppEntity2DataRules() {
        return appEntity2DataRules;
    }

    public void setAppEntity2DataRules(Map<String, RoleDataRuleMainModel> appEntity2DataRules) {
        this.appEntity2DataRules = appEntity2DataRules;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        this.dimGroupMap = dimGroupMap;
    }

    public Map<String, DimGrpModel> getReDimGroupMap() {
        return reDimGroupMap;
    }

    public void setReDimGroupMap(Map<String, DimGrpModel> reDimGroupMap) {
        this.reDimGroupMap = reDimGroupMap;
    }

    @Override
    public String toString() {
        // For orgs only the ids are printed; the rules and both group maps print through their own
        // toString.
        return "RoleDataPermModel{bucaFuncId=" + bucaFuncId + ", orgs=" + (orgMap == null ? null : orgMap.keySet())
                + ", rules=" + appEntity2DataRules + ", disabledLinks=" + roleDimRelatDisableMap + ", groups=" + dimGroupMap
                + ", exclusionGroups=" + reDimGroupMap + "}";
    }
}
