/*
 * Stand-in for the HR base library's role assignment of one permission file: the role, validity,
 * creator, whether it carries its own (custom) data range, its source, and for a change the
 * assignment as it was before.
 */
package kd.hr.hbp.common.model.perm;

import java.util.Date;

public class UserRoleAssignParam {
    private Long permFileId;
    private String roleId;
    private Date validStart;
    private Date validEnd;
    private Long creatorId;
    private boolean customData;
    private final AssignSource assignSource = new AssignSource();
    private final DataRangeParam dataRangeParam = new DataRangeParam();
    private UserRoleAssignParam userRoleAssignParamBefore;

    public UserRoleAssignParam() {
    }

    public UserRoleAssignParam(Long permFileId, String roleId, Date validStart, Date validEnd, Long creatorId) {
        this.permFileId = permFileId;
        this.roleId = roleId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.creatorId = creatorId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public boolean isCustomData() {
        return customData;
    }

    public void setCustomData(boolean customData) {
        this.customData = customData;
    }

    public AssignSource getAssignSource() {
        return assignSource;
    }

    public DataRangeParam getDataRangeParam() {
        return dataRangeParam;
    }

    public UserRoleAssignParam getUserRoleAssignParamBefore() {
        return userRoleAssignParamBefore;
    }

    public void setUserRoleAssignParamBefore(UserRoleAssignParam userRoleAssignParamBefore) {
        this.userRoleAssignParamBefore = userRoleAssignParamBefore;
    }

    @Override
    public String toString() {
        return "UserRoleAssignParam{permFileId=" + permFileId + ", roleId=" + roleId + ", customData=" + customData
                + ", relateId=" + assignSource.getRelateId() + "}";
    }
}
