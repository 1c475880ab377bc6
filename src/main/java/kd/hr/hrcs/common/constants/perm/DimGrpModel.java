/*
 * A dimension group on the role data-permission page: its position and its dimensions by number.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.TreeMap;

public class DimGrpModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int seq;

    private TreeMap<String, DimModel> dimMap = new TreeMap<>();

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }

    @Override
    public String toString() {
        return "DimGrpModel{seq=" + seq + ", dims=" + dimMap.values() + "}";
    }
}
