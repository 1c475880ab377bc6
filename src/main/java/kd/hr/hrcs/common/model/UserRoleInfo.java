/*
 * One valid role assignment of a user (a hrcs_userrolerelat row): the role, the relation, the
 * user, whether the assignment carries its own data range (customenable) and whether that range is
 * intersected with the role's (the role's dataintersection setting) or replaces it.
 */
package kd.hr.hrcs.common.model;

public class UserRoleInfo {

    private final String roleId;

    private final Long relatId;

    private final Long userId;

    private final boolean customenable;

    private final boolean dataIntersection;

    public UserRoleInfo(String roleId, Long relatId, Long userId, boolean customenable, boolean dataIntersection) {
        this.roleId = roleId;
        this.relatId = relatId;
        this.userId = userId;
        this.customenable = customenable;
        this.dataIntersection = dataIntersection;
    }

    public String getRoleId() {
        return roleId;
    }

    public Long getRelatId() {
        return relatId;
    }

    public Long getUserId() {
        return userId;
    }

    public boolean getCustomenable() {
        return customenable;
    }

    public boolean isDataIntersection() {
        return dataIntersection;
    }

    @Override
    public String toString() {
        return "UserRoleInfo{roleId=" + roleId + ", relatId=" + relatId + ", userId=" + userId + ", customenable="
                + customenable + ", dataIntersection=" + dataIntersection + "}";
    }
}
