/* Stand-in for the platform's transactions: a new transaction takes a snapshot of the store. */
package kd.bos.db.tx;

import kd.bos.standin.Host;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle(Host.get().store());
    }

    public static TXHandle required(String name) {
        // Always a fresh snapshot here; the platform's required joins a running transaction.
        return requiresNew(name);
    }
}
