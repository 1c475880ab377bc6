/*
 * Stand-in for the platform's collection of entry rows or multi-basedata rows: a plain list.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType rowType = new EntryType("entry");

    /** The type of its rows. */
    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** A new row, added at the end. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
