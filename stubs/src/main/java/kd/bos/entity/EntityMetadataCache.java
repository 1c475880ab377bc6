/*
 * Stand-in for the platform's metadata cache: an entity's type is named by its number.
 */
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The type of the entity read with only these properties; objects of it are whole here. */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Set<String> properties) {
        return new DynamicObjectType(entityNumber);
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
