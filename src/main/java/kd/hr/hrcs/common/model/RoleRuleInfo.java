/*
 * A rule that a role is checked on: a property of an entity, the dimension it is checked through
 * (number, data source, show type, org function, the dimension's entity and whether that entity
 * keeps history), the auth range it is shared in, and whether the property is checked.
 */
package kd.hr.hrcs.common.model;

/**
 * Every field is a String, Long, Boolean or primitive, so the shallow copy from clone shares
 * nothing mutable. A clone can be changed through its setters without touching the original.
 */
public class RoleRuleInfo implements Cloneable {

    /**
     * Has a setter but no getter.
     */
    private String roleId;

    private String entityNumber;

    private Long dimensionId;

    private String dimensionNumber;

    private String dimensionType;

    private String dimensionShowType;

    private String propkey;

    /**
     * Defaults to true. Only the six-argument constructor can change it, and it is read only by
     * toString.
     */
    private boolean enable = true;

    private Long orgFuncId;

    private String dimEntityNumber;

    private Boolean hisModel;

    private String authRange;

    /**
     * Defaults to false. There is a setter but no getter.
     */
    private boolean checkDimension;

    /**
     * Leaves the dimension number, type, show type, org function, dimension entity, history flag
     * and auth range null.
     */
    public RoleRuleInfo(String roleId, String entityNumber, Long dimensionId, String propkey) {
        this.roleId = roleId;
        this.entityNumber = entityNumber;
        this.dimensionId = dimensionId;
        this.propkey = propkey;
    }

    /**
     * Delegates to the four-argument constructor first, then adds the dimension number and enable.
     */
    public RoleRuleInfo(String roleId, String entityNumber, Long dimensionId, String dimensionNumber, String propkey,
            boolean enable) {
        this(roleId, entityNumber, dimensionId, propkey);
        this.dimensionNumber = dimensionNumber;
        this.enable = enable;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getPropkey() {
        return propkey;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public void setDimensionShowType(String dimensionShowType) {
        this.dimensionShowType = dimensionShowType;
    }

    public void setOrgFuncId(Long orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public void setDimEntityNumber(String dimEntityNumber) {
        this.dimEntityNumber = dimEntityNumber;
    }

    public void setHisModel(Boolean hisModel) {
        this.hisModel = hisModel;
    }

    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    public void setCheckDimension(boolean checkDimension) {
        this.checkDimension = checkDimension;
    }

    /**
     * The class implements Cloneable, so super.clone does not throw here. The catch turns the
     * checked exception into an unchecked one, so callers need no try block.
     */
    @Override
    public Object clone() {
        try {
            // The declared return type is Object, so callers cast the result to RoleRuleInfo.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "RoleRuleInfo{roleId=" + roleId + ", entityNumber=" + entityNumber + ", dimensionId=" + dimensionId
                + ", dimensionNumber=" + dimensionNumber + ", dimensionType=" + dimensionType + ", dimensionShowType="
                + dimensionShowType + ", propkey=" + propkey + ", enable=" + enable + ", orgFuncId=" + orgFuncId
                + ", dimEntityNumber=" + dimEntityNumber + ", hisModel=" + hisModel + ", authRange=" + authRange
                + ", checkDimension=" + checkDimension + "}";
    }
}
