/*
 * The data permission of a role under one HR BU capability function, as the role data-permission
 * page keeps it: its dimension groups and exclusion groups, by group id.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RoleDataPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, DimGrpModel> dimGroupMap = new LinkedHashMap<>();

    private Map<String, DimGrpModel> reDimGroupMap = new LinkedHashMap<>();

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
        return "RoleDataPermModel{groups=" + dimGroupMap + ", exclusionGroups=" + reDimGroupMap + "}";
    }
}
