/*
 * Stand-in for the platform's operation log record.
 */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;
    private String opName;
    private String status;
    private String opDesc;
    private String bizObjID;
    private Object bizAppID;
    private long userID;

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName.loadKDString();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOpDesc(MultiLangEnumBridge opDesc) {
        this.opDesc = opDesc.loadKDString();
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(Object bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /** The record's fields as [opkey, opname, status, opdesc, bizobj, bizapp, user]. */
    Object[] fields() {
        return new Object[]{opKey, opName, status, opDesc, bizObjID, bizAppID, userID};
    }
}
