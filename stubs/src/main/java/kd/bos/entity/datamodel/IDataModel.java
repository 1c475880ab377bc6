/*
 * Stand-in for the platform's form data model: field values and entry rows by key.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class IDataModel {
    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        Object rows = values.get(entryKey);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new DynamicObjectCollection();
    }
}
