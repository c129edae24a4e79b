// Stand-in for the host platform's database service: ids come from the store's one counter.
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
