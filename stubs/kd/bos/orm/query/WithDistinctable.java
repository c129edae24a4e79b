// Stand-in for the host platform's query option that asks for distinct rows.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return DISTINCT;
    }
}
