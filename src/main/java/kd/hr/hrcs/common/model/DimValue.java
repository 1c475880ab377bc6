/*
 * One value of a permission dimension granted to a role or an assignment: the value (an id, or for
 * org structures "0" meaning every org of the value's structure project; a value holding
 * DYNACOND_DIMVAL_NOTNULL_TAG comes from a dynamic condition that only asks for a non-empty
 * value), whether it includes the subordinates, and the structure project it belongs to; a value of
 * a dynamic condition (value type "2") names the condition and is resolved for each user. An "all"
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

    private String valType;

    private Long dynaCondId;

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

    /**
     * 值类型：2 为动态条件
     */
    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    /**
     * 复制一个独立的维度值
     */
    public DimValue copy() {
        DimValue copy = new DimValue(all, dimVal, containsSub, noPerm);
        copy.setStructProjectId(structProjectId);
        copy.setValType(valType);
        copy.setDynaCondId(dynaCondId);
        return copy;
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
                && Objects.equals(dimVal, that.dimVal) && Objects.equals(structProjectId, that.structProjectId)
                && Objects.equals(dynaCondId, that.dynaCondId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(all, dimVal, containsSub, noPerm, structProjectId, dynaCondId);
    }

    @Override
    public String toString() {
        return "DimValue{all=" + all + ", dimVal=" + dimVal + ", containsSub=" + containsSub + ", noPerm=" + noPerm
                + ", structProjectId=" + structProjectId + (dynaCondId == null ? "" : ", dynaCondId=" + dynaCondId) + "}";
    }
}
