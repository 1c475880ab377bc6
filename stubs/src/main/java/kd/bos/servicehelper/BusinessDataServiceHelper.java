/*
 * Stand-in for the platform's business data service, over the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The matching objects keyed by id, in id order. */
    /** The loads above read the store directly, so there is no cached copy to drop. */
    public static void removeCache(MainEntityType entityType) {
        // nothing is cached: every load reads the store
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject object : new HRBaseServiceHelper(entityName).query(selectProperties, filters)) {
            found.put(object.getPkValue(), object);
        }
        return found;
    }
}
