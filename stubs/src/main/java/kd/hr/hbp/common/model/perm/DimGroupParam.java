/*
 * Stand-in for the HR base library's dimension group: dimension id -> its values.
 */
package kd.hr.hbp.common.model.perm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DimGroupParam {
    private final Map<Long, List<DimValueParam>> dimValuesMap = new LinkedHashMap<>();

    public Map<Long, List<DimValueParam>> getDimValuesMap() {
        return dimValuesMap;
    }
}
