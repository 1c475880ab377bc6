/*
 * Stand-in for the HR base library's dimension values a user may see, each with its
 * include-subordinates flag: all, or these values.
 */
package kd.hr.hbp.common.model;

import java.util.HashSet;
import java.util.Set;

public class DimValueResultWithSub {
    private final boolean all;
    private final Set<DimValueSubInfo> dimValues;

    public DimValueResultWithSub(boolean all) {
        this(all, new HashSet<>());
    }

    public DimValueResultWithSub(boolean all, Set<DimValueSubInfo> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public Set<DimValueSubInfo> getDimValues() {
        return dimValues;
    }
}
