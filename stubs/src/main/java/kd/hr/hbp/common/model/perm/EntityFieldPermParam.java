/*
 * Stand-in for the HR base library's field permission of an entity property.
 */
package kd.hr.hbp.common.model.perm;

public class EntityFieldPermParam {
    private final String appId;
    private final String entityNumber;
    private final String propKey;
    private final boolean canRead;
    private final boolean canWrite;

    public EntityFieldPermParam(String appId, String entityNumber, String propKey, boolean canRead, boolean canWrite) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.canRead = canRead;
        this.canWrite = canWrite;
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

    public boolean isCanRead() {
        return canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }
}
