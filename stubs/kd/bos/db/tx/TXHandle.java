// Stand-in for the host platform's transaction handle: commit and roll-back do nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void commit() {
    }

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
