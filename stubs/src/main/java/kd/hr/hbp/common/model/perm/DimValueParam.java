/*
 * Stand-in for the HR base library's dimension value of an assignment.
 */
package kd.hr.hbp.common.model.perm;

public class DimValueParam {
    private final boolean all;
    private final Long structProject;
    private final boolean adminContainsSub;
    private final boolean containsSub;
    private final String dimVal;
    private final String valType;
    private final Long dynaCondId;

    public DimValueParam(boolean all, Long structProject, boolean adminContainsSub, boolean containsSub, String dimVal,
            String valType, Long dynaCondId) {
        this.all = all;
        this.structProject = structProject;
        this.adminContainsSub = adminContainsSub;
        this.containsSub = containsSub;
        this.dimVal = dimVal;
        this.valType = valType;
        this.dynaCondId = dynaCondId;
    }

    public boolean isAll() {
        return all;
    }

    public Long getStructProject() {
        return structProject;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getDimVal() {
        return dimVal;
    }

    public String getValType() {
        return valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }
}
