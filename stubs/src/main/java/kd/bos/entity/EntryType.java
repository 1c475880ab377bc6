/*
 * Stand-in for the platform's entry type: the type of an entry row, named by its entry key.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
