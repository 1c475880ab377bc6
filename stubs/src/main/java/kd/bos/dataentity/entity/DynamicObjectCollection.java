/*
 * Stand-in for the platform's collection of entry rows or multi-basedata rows: a plain list.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
