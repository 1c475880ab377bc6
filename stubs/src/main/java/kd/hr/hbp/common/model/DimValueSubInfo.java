/*
 * Stand-in for the HR base library's dimension value with its include-subordinates flag; equal when
 * both are equal.
 */
package kd.hr.hbp.common.model;

import java.util.Objects;

public class DimValueSubInfo {
    private final String value;
    private final boolean containsSub;

    public DimValueSubInfo(String value, boolean containsSub) {
        this.value = value;
        this.containsSub = containsSub;
    }

    public String getValue() {
        return value;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DimValueSubInfo && Objects.equals(value, ((DimValueSubInfo) other).value)
                && containsSub == ((DimValueSubInfo) other).containsSub;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, containsSub);
    }

    @Override
    public String toString() {
        return value + (containsSub ? "+sub" : "");
    }
}
