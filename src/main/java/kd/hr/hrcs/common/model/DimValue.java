/*
 * One value of a permission dimension granted to a role or an assignment: the value (an id, or for
 * org structures "0" meaning every org of the value's structure project; a value holding
 * DYNACOND_DIMVAL_NOTNULL_TAG comes from a dynamic condition that only asks for a non-empty
 * value), whether it includes the subordinates, and the structure project it belongs to. An "all"
 * value stands for every value of the dimension; a "no permission" value for none.
 */
package kd.hr.hrcs.common.model;

import java.util.Objects;

public class DimValue {

    public static final String DYNACOND_DIMVAL_NOTNULL_TAG = "DYNACOND_DIMVAL_NOTNULL_TAG";

    private boolean all;

    private String dimVal;

    private boolean containsSub;

    private boolean noPerm;

    private Long structProjectId;

    public DimValue() {
    }

    public DimValue(boolean all) {
        this.all = all;
    }

    public DimValue(boolean all, String dimVal, boolean containsSub, boolean noPerm) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.noPerm = noPerm;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DimValue)) {
            return false;
        }
        DimValue that = (DimValue) other;
        return all == that.all && containsSub == that.containsSub && noPerm == that.noPerm
                && Objects.equals(dimVal, that.dimVal) && Objects.equals(structProjectId, that.structProjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(all, dimVal, containsSub, noPerm, structProjectId);
    }

    @Override
    public String toString() {
        return "DimValue{all=" + all + ", dimVal=" + dimVal + ", containsSub=" + containsSub + ", noPerm=" + noPerm
                + ", structProjectId=" + structProjectId + "}";
    }
}
