// Stand-in for the suite base module's data service: queries and saves one entity in the host store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * query/queryOne/load give whole rows with their references; the "original" queries give flat
 * rows keyed by the selected names (HRBaseServiceHelper).
 */
public class SWCDataServiceHelper extends HRBaseServiceHelper {
    public SWCDataServiceHelper() {
    }

    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /**
     * The field list is ignored and every column of each matching row comes back, unlike the
     * platform helper, which loads only the named properties; reading an unlisted field works in
     * this stub but not on the platform.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The first top rows in that order. */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = query(fields, filters, orderBy);
        return Arrays.copyOf(rows, Math.min(top, rows.length));
    }

    public DynamicObject[] query(Object[] pks) {
        return query("", new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.loadOne(entityName, pk);
    }

    /**
     * The field list is ignored here too, unlike the platform helper, which loads only the named
     * properties of the row.
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(QFilter[] filters) {
        return Store.load(entityName, filters, null).size();
    }

    /** A row is saved as the entity it is a row of, as the host's save does; an untyped row as this helper's. */
    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row.getDataEntityType() == null ? entityName : row.getDataEntityType().getName(), row);
        }
    }

    public void save(List<DynamicObject> rows) {
        save(rows.toArray(new DynamicObject[0]));
    }

    public void saveOne(DynamicObject row) {
        save(new DynamicObject[] {row});
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void update(List<DynamicObject> rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        save(new DynamicObject[] {row});
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }

    public void delete(Object[] pks) {
        deleteByFilter(new QFilter[] {new QFilter("id", "in", pks)});
    }

}
