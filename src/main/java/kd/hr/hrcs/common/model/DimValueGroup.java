/*
 * A dimension group of a role or an assignment: dimension id -> the values granted on it. Within a
 * group the dimensions restrict together; the groups of one role are alternatives.
 */
package kd.hr.hrcs.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DimValueGroup {

    private final Map<Long, List<DimValue>> dimValuesMap = new LinkedHashMap<>();

    public Map<Long, List<DimValue>> getDimValuesMap() {
        return dimValuesMap;
    }

    @Override
    public String toString() {
        return "DimValueGroup" + dimValuesMap;
    }
}
