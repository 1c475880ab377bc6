/*
 * Stand-in for the platform's data reader: the stored objects of the type's entity with these ids.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = DataStore.find(type.getName(), pk);
            if (object != null) {
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
