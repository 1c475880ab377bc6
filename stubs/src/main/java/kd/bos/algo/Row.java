/*
 * Stand-in for the platform's data-set row: the row's values keyed by column label (any case).
 */
package kd.bos.algo;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String label) {
        return values.get(label.toLowerCase(Locale.ROOT));
    }

    /**
     * Column order follows the iteration order of the map given to the constructor, not the
     * query's selected fields as on the platform.
     */
    private Object get(int index) {
        return new java.util.ArrayList<>(values.values()).get(index);
    }

    public Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String label) {
        Object value = get(label);
        return value == null ? null : ((Number) value).intValue();
    }

    public Long getLong(String label) {
        Object value = get(label);
        return value == null ? null : ((Number) value).longValue();
    }

    public Date getDate(String label) {
        return (Date) get(label);
    }
}
