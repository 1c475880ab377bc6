/*
 * Stand-in for the HR base library's source of a role assignment: source type ("1" manual, "3" an
 * init record, "4" a dynamic-permission scheme), the init record or scheme, the relation it made,
 * and for logs the operation, page and other info.
 */
package kd.hr.hbp.common.model.perm;

public class AssignSource {
    private String sourceType;
    private Long initRecordId;
    private Long schemeId;
    private Long relateId;
    private String obType;
    private String pageSource;
    private String otherInfo;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getInitRecordId() {
        return initRecordId;
    }

    public void setInitRecordId(Long initRecordId) {
        this.initRecordId = initRecordId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    public String getObType() {
        return obType;
    }

    public void setObType(String obType) {
        this.obType = obType;
    }

    public String getPageSource() {
        return pageSource;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }
}
