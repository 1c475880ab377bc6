/*
 * Stand-in for the platform's entity type: here only the entity (or entry) number that names it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
