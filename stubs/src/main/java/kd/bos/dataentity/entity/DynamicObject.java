/*
 * Stand-in for the platform's data object: a map of property -> value with its type (the entity
 * number; entry rows carry an EntryType). get("a.b") walks references, "a_id" gives the id of
 * reference "a", and a raw id listed in metadata/references.properties is resolved from the store.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public boolean containsProperty(String property) {
        return values.containsKey(property);
    }

    public Object getPkValue() {
        return get("id");
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object get(String property) {
        if (values.containsKey(property)) {
            return values.get(property);
        }
        int dot = property.indexOf('.');
        if (dot < 0) {
            if (property.endsWith("_id")) {
                Object ref = values.get(property.substring(0, property.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            return null;
        }
        String head = property.substring(0, dot);
        String rest = property.substring(dot + 1);
        Object ref = getReference(head);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        Object raw = values.get(head);
        if (raw == null || raw instanceof DynamicObjectCollection) {
            return null;
        }
        return DataStore.referenceTarget(type.getName(), head) == null && "id".equals(rest) ? raw : null;
    }

    private Object getReference(String property) {
        Object value = values.get(property);
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String target = DataStore.referenceTarget(type.getName(), property);
        return target == null ? value : DataStore.find(target, value);
    }

    public DynamicObject getDynamicObject(String property) {
        Object value = property.indexOf('.') < 0 ? getReference(property) : get(property);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        int dot = property.indexOf('.');
        if (dot > 0 && !values.containsKey(property) && getDynamicObject(property.substring(0, dot)) != null) {
            return getDynamicObject(property.substring(0, dot)).getDynamicObjectCollection(property.substring(dot + 1));
        }
        Object value = values.get(property);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        values.put(property, rows);
        return rows;
    }

    public long getLong(String property) {
        return toLong(get(property));
    }

    /** The value of the property at this position. */
    public long getLong(int index) {
        return toLong(new java.util.ArrayList<>(values.values()).get(index));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getInt(String property) {
        return (int) toLong(get(property));
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String property) {
        Object value = get(property);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = value instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @Override
    public String toString() {
        return type.getName() + DataStore.toPlain(this);
    }
}
