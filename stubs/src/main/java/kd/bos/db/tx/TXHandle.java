/*
 * Stand-in for the platform's transaction handle: after markRollback, close puts the store back
 * as it was when the transaction began.
 */
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
            rollback = false;
        }
    }
}
