/*
 * Stand-in for the platform's transactions over the in-memory store.
 */
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
