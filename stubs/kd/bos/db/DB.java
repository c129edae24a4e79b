// Stand-in for the host platform's database access: ids come from the store's one counter.
package kd.bos.db;

import kd.bos.servicehelper.DBServiceHelper;

public class DB {
    public static long genLongId(String tableName) {
        return genLongIds(tableName, 1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        return DBServiceHelper.genLongIds(tableName, count);
    }
}
