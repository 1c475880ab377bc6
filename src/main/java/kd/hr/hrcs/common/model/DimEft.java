/*
 * How one controlled property of an entity is checked on a dimension (hrcs_entityctrl entry): its
 * shared auth range, the org teams it crosses (crossot), the property and the dimension.
 */
package kd.hr.hrcs.common.model;

import java.util.List;

public class DimEft {

    private final String authRange;

    private final List<Long> crossot;

    private final String propKey;

    private final Long dimensionId;

    public DimEft(String authRange, List<Long> crossot, String propKey, Long dimensionId) {
        this.authRange = authRange;
        this.crossot = crossot;
        this.propKey = propKey;
        this.dimensionId = dimensionId;
    }

    public String getAuthRange() {
        return authRange;
    }

    public String getPropKey() {
        return propKey;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    @Override
    public String toString() {
        return "DimEft{authRange=" + authRange + ", crossot=" + crossot + ", propKey=" + propKey + ", dimensionId="
                + dimensionId + "}";
    }
}
