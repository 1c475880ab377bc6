/*
 * Stand-in for the HR base library's data-object helper.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /** Copies every property of the source onto the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        DataStore.copyValues(source, target);
    }
}
