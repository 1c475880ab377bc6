/*
 * Stand-in for the HR base library's data rule on a base-data property of an entity.
 */
package kd.hr.hbp.common.model.perm;

public class EntityBdDataRuleParam {
    private final String appId;
    private final String entityNumber;
    private final String propKey;
    private final String propEntityNumber;
    private final Long dataRuleId;

    public EntityBdDataRuleParam(String appId, String entityNumber, String propKey, String propEntityNumber,
            Long dataRuleId) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.propEntityNumber = propEntityNumber;
        this.dataRuleId = dataRuleId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getPropEntityNumber() {
        return propEntityNumber;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }
}
