// Stand-in for the host platform's database access: ids come from the store's one counter, queries run on the H2 of host.Tables.
package kd.bos.db;

import host.Tables;
import kd.bos.algo.DataSet;
import kd.bos.servicehelper.DBServiceHelper;

public class DB {
    public static long genLongId(String tableName) {
        return genLongIds(tableName, 1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        return DBServiceHelper.genLongIds(tableName, count);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Tables.query(sql, params));
    }
}
