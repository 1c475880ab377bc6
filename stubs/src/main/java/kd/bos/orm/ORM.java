/*
 * Stand-in for the platform's ORM id service: ids come from the store's one sequence.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DataStore;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public String[] genStringIds(String entityNumber, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(DataStore.nextId());
        }
        return ids;
    }
}
