/*
 * One dimension of a dimension group on the role data-permission page: the dimension, whether it
 * is limited ("0") or not ("1"), and the chosen values (key: value or value#structure project;
 * detail: id, name, includeSub, includeSubAdminOrg, valueType, dynamicCondition, ...).
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain bean: its getters hand out the stored objects themselves, so editing the map from
 * getDimValues changes this model.
 */
public class DimModel implements Serializable {

    /**
     * The fixed serialVersionUID keeps the serialized class id the same when fields are added.
     */
    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private String dimId;

    private String name;

    private String showType;

    private String dataSource;

    private String limit;

    /**
     * A LinkedHashMap keeps the values in the order they were put. toString reads this map's keys,
     * so the model needs a map here rather than null.
     */
    private Map<String, Map<String, Object>> dimValues = new LinkedHashMap<>();

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }

    @Override
    public String toString() {
        // Only the value keys are printed, so a value's name and include-subordinates flags do not
        // show in logs.
        return "DimModel{" + dimNumber + ", limit=" + limit + ", values=" + dimValues.keySet() + "}";
    }
}
