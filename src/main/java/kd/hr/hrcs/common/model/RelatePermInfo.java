/*
 * One permission item on an entity of an app, as a preset permission relation names it: either the
 * main item of a relation or one of its related items.
 */
package kd.hr.hrcs.common.model;

public class RelatePermInfo {

    private final String appId;

    private final String entityTypeId;

    private final String permItemId;

    public RelatePermInfo(String appId, String entityTypeId, String permItemId) {
        this.appId = appId;
        this.entityTypeId = entityTypeId;
        this.permItemId = permItemId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
