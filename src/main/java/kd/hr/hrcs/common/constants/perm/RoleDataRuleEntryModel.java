/*
 * An entity data rule of a role and the permission items it applies to.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The full constructor stores the caller's list itself, so later changes to that list show up
 * here.
 */
public class RoleDataRuleEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityType;

    /**
     * Starts as an empty ArrayList, so getPermItem returns a list, not null, until
     * setPermItem(null) is called.
     */
    private List<String> permItem = new ArrayList<>();

    private String dataRuleId;

    public RoleDataRuleEntryModel() {
    }

    public RoleDataRuleEntryModel(String entityType, List<String> permItem, String dataRuleId) {
        this.entityType = entityType;
        this.permItem = permItem;
        this.dataRuleId = dataRuleId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * Returns the live list. Permission items added to it change this rule.
     */
    public List<String> getPermItem() {
        return permItem;
    }

    public void setPermItem(List<String> permItem) {
        this.permItem = permItem;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
