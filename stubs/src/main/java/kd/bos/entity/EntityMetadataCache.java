/*
 * Stand-in for the platform's metadata cache: an entity's type is named by its number.
 */
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
