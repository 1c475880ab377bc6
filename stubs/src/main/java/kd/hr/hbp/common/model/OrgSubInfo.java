/*
 * Stand-in for the HR base library's org entry of a permission range: an org, whether its
 * subordinates are included, its long and short structure numbers and its structure project.
 * Equal when org and subordinate flag are equal.
 */
package kd.hr.hbp.common.model;

import java.util.Objects;

public class OrgSubInfo {
    private final Long orgId;
    private final boolean containsSub;
    private String longStructNumber;
    private String structNumber;
    private Long structProjectId;

    public OrgSubInfo(Long orgId, boolean containsSub) {
        this.orgId = orgId;
        this.containsSub = containsSub;
    }

    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber, String structNumber) {
        this(orgId, containsSub);
        this.longStructNumber = longStructNumber;
        this.structNumber = structNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OrgSubInfo && Objects.equals(orgId, ((OrgSubInfo) other).orgId)
                && containsSub == ((OrgSubInfo) other).containsSub;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, containsSub);
    }

    @Override
    public String toString() {
        return "OrgSubInfo{orgId=" + orgId + ", containsSub=" + containsSub + ", longStructNumber=" + longStructNumber
                + ", structNumber=" + structNumber + ", structProjectId=" + structProjectId + "}";
    }
}
