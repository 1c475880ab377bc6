/*
 * Stand-in for the platform's id service: ids come from the store's one sequence.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataStore;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
