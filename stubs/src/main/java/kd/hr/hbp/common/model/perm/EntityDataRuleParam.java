/*
 * Stand-in for the HR base library's data rule of an entity and permission item.
 */
package kd.hr.hbp.common.model.perm;

public class EntityDataRuleParam {
    private final String appId;
    private final String entityNumber;
    private final String permItemId;
    private final Long dataRuleId;

    public EntityDataRuleParam(String appId, String entityNumber, String permItemId, Long dataRuleId) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
        this.dataRuleId = dataRuleId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }
}
