// Stand-in for the HR base's data service: the entity's rows in the host store, as flat rows.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class HRBaseServiceHelper {
    protected String entityName;

    public HRBaseServiceHelper() {
    }

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (DynamicObject row : Store.load(entityName, filters, orderBy)) {
            rows.addAll(Store.flatten(row, fields));
        }
        return rows;
    }

    /** The flat rows as a data set, each distinct row once. */
    public DataSet queryDataSet(String fields, QFilter[] filters, String orderBy, WithDistinctable distinct) {
        List<DynamicObject> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject row : queryOriginalCollection(fields, filters, orderBy)) {
            // Duplicate rows are dropped even when distinct is null, since that argument is never
            // read; the platform keeps duplicates unless asked for distinct rows.
            if (seen.add(row.values().toString())) {
                rows.add(row);
            }
        }
        return new DataSet(rows);
    }
}
