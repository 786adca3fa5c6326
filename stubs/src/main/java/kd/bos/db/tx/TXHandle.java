/* Stand-in for the platform's transaction handle: marked for rollback, closing puts the store back as it was. */
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Store store;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(Store store) {
        this.store = store;
        this.snapshot = store.snapshot();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            store.restore(snapshot);
        }
    }
}
