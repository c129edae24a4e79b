// Stand-in for the host platform's ORM: ids come from the store's one counter.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }
}
