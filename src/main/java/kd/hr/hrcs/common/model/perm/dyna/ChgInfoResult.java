/*
 * A personnel change as the change-info API gives it: its bill and the employment records
 * (depemp) it concerns.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds values without checking them, and nothing here reads billNo except toString. billId is
 * typed Object, so it keeps whatever id type the caller passes.
 */
public class ChgInfoResult {

    private Object billId;

    private String billSource;

    private String billNo;

    /**
     * There is no setter, so callers fill this list through getDepempIds. That getter hands out
     * this same list, so it starts empty and is never null.
     */
    private final List<Long> depempIds = new ArrayList<>();

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<Long> getDepempIds() {
        return depempIds;
    }

    @Override
    public String toString() {
        return "ChgInfoResult{billId=" + billId + ", billSource=" + billSource + ", billNo=" + billNo + ", depempIds="
                + depempIds + "}";
    }
}
