/*
 * Stand-in for the HR base library's history-entity helper.
 */
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HistoryEntityUtils {
    private HistoryEntityUtils() {
    }

    /** The id of a reference field, held as an object or as a raw id. */
    public static long getDynamicObjectFieldId(DynamicObject object, String field) {
        return object.getLong(field + "_id");
    }
}
