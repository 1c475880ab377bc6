/*
 * A base-data data rule of a role on a property of an entity.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * Build it either empty and then set each field, or all at once through the four-argument
 * constructor. No field is checked or defaulted, so any field left unset stays null.
 */
public class RoleBdDataRuleEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityType;

    private String dataRuleId;

    /**
     * Key of the property the rule applies to. RoleDataRuleMainModel files base-data rules by
     * property.
     */
    private String propKey;

    private String propEntNum;

    public RoleBdDataRuleEntryModel() {
    }

    /**
     * Arguments go in the order entityType, dataRuleId, propKey, propEntNum. All four are strings,
     * so swapped arguments still compile.
     */
    public RoleBdDataRuleEntryModel(String entityType, String dataRuleId, String propKey, String propEntNum) {
        this.entityType = entityType;
        this.dataRuleId = dataRuleId;
        this.propKey = propKey;
        this.propEntNum = propEntNum;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }
}
