// The host stand-in's database: an in-memory H2 holding the tables that the project's SQL names.
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The schema comes from main resources' schema.sql; a table whose comment names an entity keeps
 * that entity's rows: column "fid" is the id, column "f" + name each property. A comment
 * "entity.collection" keeps that entry collection's rows, "fentryid" their ids and "fid" the parent's.
 */
public final class Tables {
    private static final String URL = "jdbc:h2:mem:hscs;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/schema.sql'";
    private static Connection connection;
    private static final Map<String, String> ENTITY_TABLES = new HashMap<>();
    private static final Map<String, Map<String, String>> ENTRY_TABLES = new HashMap<>();
    private static final Map<String, Map<String, String>> REFERENCE_COLUMNS = new HashMap<>();

    private Tables() {
    }

    /** The table that keeps the entity, or null when the entity lives in the store's memory. */
    public static synchronized String tableOf(String entity) {
        connection();
        return ENTITY_TABLES.get(entity.toLowerCase(Locale.ROOT));
    }

    /** The entity's entry collections that tables keep: collection -> table. */
    public static synchronized Map<String, String> entryTablesOf(String entity) {
        connection();
        return ENTRY_TABLES.getOrDefault(entity.toLowerCase(Locale.ROOT), Collections.emptyMap());
    }

    public static synchronized List<String> entities() {
        connection();
        return new ArrayList<>(ENTITY_TABLES.keySet());
    }

    /** Runs one statement with its parameters; gives the update count (0 for a query). */
    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params == null ? new Object[0] : params);
            return statement.execute() ? 0 : statement.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** The rows of a query, keyed by the selected column labels. */
    public static synchronized List<DynamicObject> query(String sql, Object[] params) {
        return read("", sql, params == null ? new Object[0] : params, null);
    }

    static synchronized void clear() {
        for (String table : ENTITY_TABLES.values()) {
            execute("delete from " + table, null);
        }
        ENTRY_TABLES.values().forEach(tables -> tables.values().forEach(table -> execute("delete from " + table, null)));
    }

    /** Inserts the row, or sets its properties on the row of the same fid. */
    static synchronized void save(String table, DynamicObject row) {
        merge(table, row, "fid", null);
    }

    /** Replaces the entries kept for one parent row: column "fentryid" is an entry's id, "fid" the parent's. */
    static synchronized void saveEntries(String table, long parentId, List<DynamicObject> entries) {
        execute("delete from " + table + " where fid = ?", new Object[] {parentId});
        entries.forEach(entry -> merge(table, entry, "fentryid", parentId));
    }

    private static void merge(String table, DynamicObject row, String idColumn, Long parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        row.values().forEach((name, value) -> {
            columns.add("id".equals(name) ? idColumn : "f" + name);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        });
        String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
        execute("merge into " + table + " (" + String.join(",", columns) + ") key (" + idColumn + ") values (" + marks + ")",
            values.toArray());
    }

    static synchronized void delete(String table, long id) {
        execute("delete from " + table + " where fid = ?", new Object[] {id});
    }

    /** The entity's rows by id; a null column is a property never set. */
    static synchronized Map<Long, DynamicObject> rows(String entity, String table) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        read(entity, "select * from " + table + " order by fid", new Object[0], "fid").forEach(row -> rows.put(row.getLong("id"), row));
        return rows;
    }

    /** The entries kept for one parent row, in the order of their ids. */
    static synchronized List<DynamicObject> entries(String name, String table, long parentId) {
        return read(name, "select * from " + table + " where fid = ? order by fentryid", new Object[] {parentId}, "fentryid");
    }

    /** Rows of the query; without an id column, each value keeps its column label as its name. */
    private static List<DynamicObject> read(String entity, String sql, Object[] params, String idColumn) {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = result.getObject(i);
                        String column = meta.getColumnLabel(i).toLowerCase(Locale.ROOT);
                        String refEntity = REFERENCE_COLUMNS.getOrDefault(meta.getTableName(i).toLowerCase(Locale.ROOT),
                            Collections.emptyMap()).get(column);
                        if (refEntity != null && value != null) {
                            // A column that names the entity it refers to reads back as that reference.
                            DynamicObject reference = new DynamicObject(new DynamicObjectType(refEntity));
                            reference.set("id", value);
                            value = reference;
                        }
                        // An entry's fid is its parent, not a property of its own.
                        if (value != null && (idColumn == null || idColumn.equals(column) || !"fid".equals(column))) {
                            row.set(idColumn == null ? column : idColumn.equals(column) ? "id" : column.substring(1),
                                value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                        }
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
        return rows;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, value);
        }
    }

    private static Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
                try (Statement statement = connection.createStatement();
                     ResultSet result = statement.executeQuery("select table_name, remarks from information_schema.tables"
                         + " where remarks is not null and remarks <> ''")) {
                    while (result.next()) {
                        String[] remark = result.getString(2).toLowerCase(Locale.ROOT).split("\\.");
                        String table = result.getString(1).toLowerCase(Locale.ROOT);
                        if (remark.length == 1) {
                            ENTITY_TABLES.put(remark[0], table);
                        } else {
                            ENTRY_TABLES.computeIfAbsent(remark[0], k -> new HashMap<>()).put(remark[1], table);
                        }
                    }
                }
                try (Statement statement = connection.createStatement();
                     ResultSet result = statement.executeQuery("select table_name, column_name, remarks from information_schema.columns"
                         + " where remarks is not null and remarks <> ''")) {
                    while (result.next()) {
                        REFERENCE_COLUMNS.computeIfAbsent(result.getString(1).toLowerCase(Locale.ROOT), k -> new HashMap<>())
                            .put(result.getString(2).toLowerCase(Locale.ROOT), result.getString(3));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("H2 cannot start", e);
            }
        }
        return connection;
    }
}
