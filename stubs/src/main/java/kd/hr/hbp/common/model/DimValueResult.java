/*
 * Stand-in for the HR base library's dimension values a user may see: all, or these values.
 */
package kd.hr.hbp.common.model;

import java.util.HashSet;
import java.util.Set;

public class DimValueResult {
    private final boolean all;
    private final Set<String> dimValues;

    public DimValueResult(boolean all) {
        this(all, new HashSet<>());
    }

    public DimValueResult(boolean all, Set<String> dimValues) {
        this.all = all;
        this.dimValues = dimValues;
    }

    public boolean isAll() {
        return all;
    }

    public Set<String> getDimValues() {
        return dimValues;
    }
}
