/*
 * Stand-in for the platform's multi-basedata collection: rows that each hold one referenced object
 * under "fbasedataid".
 */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
