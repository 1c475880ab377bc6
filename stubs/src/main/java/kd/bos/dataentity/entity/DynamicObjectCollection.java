/*
 * Stand-in for the platform's collection of entry rows or multi-basedata rows: a plain list.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /** A new row, added at the end. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new EntryType("entry"));
        add(row);
        return row;
    }
}
