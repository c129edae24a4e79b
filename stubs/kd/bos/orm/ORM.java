// Stand-in for the host platform's ORM: ids come from the store's one counter.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return DB.genLongIds(type.getName(), count);
    }
}
