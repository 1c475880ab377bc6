/*
 * Stand-in for the platform's filter field: the property is looked up in the entity's stored data;
 * its full name leads from the main entity to it (an entry's property is prefixed with the entry key).
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fullFieldName;

    private FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The field, or null when no stored object of the entity holds the property. */
    public static FilterField create(MainEntityType entityType, String propKey) {
        String path = DataStore.locate(entityType.getName(), propKey);
        return path == null ? null : new FilterField(path);
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
