/*
 * One org range of a role assignment: an org of an HR BU capability function, with or without its
 * subordinates.
 */
package kd.hr.hrcs.common.model.perminit;

public class OrgRangeBean {

    private final Long bucaFuncId;

    private final Long orgId;

    private final Boolean includeSub;

    public OrgRangeBean(Long bucaFuncId, Long orgId, Boolean includeSub) {
        this.bucaFuncId = bucaFuncId;
        this.orgId = orgId;
        this.includeSub = includeSub;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }
}
