// The host stand-in's entity store: entity name -> id -> row, in memory or in a Tables table, one id counter for all.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Rows are kept with their references reduced to (entity, id); a load resolves them again from the
 * store, so a reader always sees the referenced row as it is now. Loads hand out copies.
 */
public final class Store {
    private static final int REFERENCE_DEPTH = 3;
    /** The entity a property refers to when the project sets it as a bare id and a query reads past it. */
    private static final Map<String, String> BARE_ID_REFERENCES = Map.of("salaryitem", "hsbs_salaryitem",
        "salaryfile", "hsas_salaryfile", "caltask", "hsas_calpayrolltask", "acc", "hsbs_acc", "bizitem", "hsbs_bizitem",
        "supportitem", "hsbs_supportitem", "adminorg", "haos_adminorghr", "modifier", "bos_user");
    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        ENTITIES.clear();
        Tables.clear();
    }

    /** Inserts the row, or sets its properties on the stored row of the same id; a new row gets an id. */
    public static synchronized void save(String entity, DynamicObject row) {
        long id = assignId(row);
        DynamicObject stored = toStored(row);
        Tables.entryTablesOf(entity).forEach((property, entryTable) -> {
            Object entries = stored.values().remove(property);
            if (entries != null) {
                Tables.saveEntries(entryTable, id, (DynamicObjectCollection) entries);
            }
        });
        String table = Tables.tableOf(entity);
        if (table != null) {
            Tables.save(table, stored);
            return;
        }
        Map<Long, DynamicObject> rows = ENTITIES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
        DynamicObject old = rows.get(id);
        if (old == null) {
            rows.put(id, new DynamicObject(new DynamicObjectType(entity)));
            old = rows.get(id);
        }
        old.values().putAll(stored.values());
    }

    /** Copies of the rows that match all filters, references resolved, ordered by "field [asc|desc], ...". */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : rows(entity).values()) {
            DynamicObject row = resolve(stored, 0);
            if (QFilter.matchAll(filters, row)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result;
    }

    public static synchronized DynamicObject loadOne(String entity, Object id) {
        DynamicObject stored = id == null ? null : rows(entity).get(DynamicObject.toDecimal(id).longValue());
        return stored == null ? null : resolve(stored, 0);
    }

    /** Deletes the rows that match all filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : load(entity, filters, null)) {
            ids.add(row.getLong("id"));
        }
        String table = Tables.tableOf(entity);
        ids.forEach(id -> {
            Tables.entryTablesOf(entity).values().forEach(entryTable -> Tables.saveEntries(entryTable, id, new ArrayList<>()));
            if (table == null) {
                rows(entity).remove(id);
            } else {
                Tables.delete(table, id);
            }
        });
        return ids.size();
    }

    /** Every stored row, references as (entity, id): what the runner prints. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        ENTITIES.forEach((entity, rows) -> {
            List<DynamicObject> list = new ArrayList<>();
            rows.values().forEach(row -> list.add(withEntries(row)));
            all.put(entity, list);
        });
        for (String entity : Tables.entities()) {
            Map<Long, DynamicObject> rows = rows(entity);
            if (!rows.isEmpty()) {
                all.put(entity, new ArrayList<>(rows.values()));
            }
        }
        return all;
    }

    /**
     * Flat rows keyed by the selected names as written. A name that passes an entry collection gives
     * one row per entry, as a join would.
     */
    public static List<DynamicObject> flatten(DynamicObject row, String selectFields) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        expand(row, fields, new LinkedHashMap<>(), result);
        return result;
    }

    private static void expand(DynamicObject row, List<String> fields, Map<String, DynamicObject> entries,
                               List<DynamicObject> result) {
        for (String field : fields) {
            String[] parts = field.toLowerCase(Locale.ROOT).split("\\.");
            DynamicObject owner = row;
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < parts.length - 1 && owner != null; i++) {
                prefix.append(i == 0 ? "" : ".").append(parts[i]);
                Object next = owner.get(parts[i]);
                if (next instanceof DynamicObjectCollection) {
                    String path = prefix.toString();
                    if (!entries.containsKey(path)) {
                        List<DynamicObject> collection = new ArrayList<>((DynamicObjectCollection) next);
                        if (collection.isEmpty()) {
                            // No entries still gives the row once, with empty entry fields.
                            collection.add(new DynamicObject());
                        }
                        for (DynamicObject entry : collection) {
                            entries.put(path, entry);
                            expand(row, fields, entries, result);
                        }
                        entries.remove(path);
                        return;
                    }
                    next = entries.get(path);
                }
                owner = next instanceof DynamicObject ? (DynamicObject) next : null;
            }
        }
        DynamicObject flat = new DynamicObject(row.getDataEntityType());
        for (String field : fields) {
            flat.set(field, valueOf(row, field.toLowerCase(Locale.ROOT), entries));
        }
        result.add(flat);
    }

    private static Object valueOf(DynamicObject row, String field, Map<String, DynamicObject> entries) {
        for (Map.Entry<String, DynamicObject> entry : entries.entrySet()) {
            if (field.startsWith(entry.getKey() + ".")) {
                return flatValue(entry.getValue().get(field.substring(entry.getKey().length() + 1)));
            }
        }
        return flatValue(row.get(field));
    }

    private static Object flatValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Map<Long, DynamicObject> rows(String entity) {
        String table = Tables.tableOf(entity);
        if (table != null) {
            return Tables.rows(entity, table);
        }
        return ENTITIES.getOrDefault(entity.toLowerCase(Locale.ROOT), new LinkedHashMap<>());
    }

    /** The stored row with the entries that tables keep for it. */
    private static DynamicObject withEntries(DynamicObject stored) {
        Map<String, String> entryTables = Tables.entryTablesOf(stored.getDataEntityType().getName());
        if (entryTables.isEmpty()) {
            return stored;
        }
        DynamicObject row = new DynamicObject(stored.getDataEntityType());
        row.values().putAll(stored.values());
        entryTables.forEach((property, entryTable) -> {
            DynamicObjectCollection entries = new DynamicObjectCollection(new DynamicObjectType(property), row);
            entries.addAll(Tables.entries(property, entryTable, stored.getLong("id")));
            row.set(property, entries);
        });
        return row;
    }

    private static long assignId(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = nextId();
            row.set("id", id);
        } else {
            IDS.accumulateAndGet(id, Math::max);
        }
        return id;
    }

    private static DynamicObject toStored(DynamicObject row) {
        DynamicObject stored = new DynamicObject(row.getDataEntityType());
        row.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection(
                    ((DynamicObjectCollection) value).getDynamicObjectType(), null);
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    assignId(entry);
                    entries.add(toStored(entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                DynamicObject target = (DynamicObject) value;
                value = target.getLong("id") == 0L ? toStored(target) : reference(target);
            }
            stored.set(name, copyValue(value));
        });
        return stored;
    }

    private static DynamicObject reference(DynamicObject target) {
        DynamicObject ref = new DynamicObject(target.getDataEntityType());
        ref.set("id", target.getLong("id"));
        return ref;
    }

    private static DynamicObject resolve(DynamicObject stored, int depth) {
        stored = withEntries(stored);
        DynamicObject row = new DynamicObject(stored.getDataEntityType());
        stored.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection(
                    ((DynamicObjectCollection) value).getDynamicObjectType(), row);
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    entries.add(resolve(entry, depth));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject target = rows(ref.getDataEntityType().getName()).get(ref.getLong("id"));
                value = target != null && depth < REFERENCE_DEPTH ? resolve(target, depth + 1) : resolve(ref, depth + 1);
            } else if (value instanceof Number && BARE_ID_REFERENCES.containsKey(name) && depth < REFERENCE_DEPTH) {
                // A reference the project set as a bare id, followed as the host's metadata would.
                DynamicObject target = rows(BARE_ID_REFERENCES.get(name)).get(((Number) value).longValue());
                value = target != null ? resolve(target, depth + 1) : value;
            }
            row.set(name, copyValue(value));
        });
        return row;
    }

    private static Object copyValue(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(row.get(words[0])),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable sortKey(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number || value instanceof DynamicObject) {
            return DynamicObject.toDecimal(value);
        }
        return value == null ? null : value.toString();
    }
}
