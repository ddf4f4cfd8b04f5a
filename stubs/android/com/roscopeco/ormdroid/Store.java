// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The SQLite side of the entity store: the open database, how each entity class maps to a table,
 * creating tables, writing and deleting rows with bound parameter values and turning
 * rows back into entities. Values only ever reach SQL as bound parameters. The ActiveAndroid
 * replacement, which shares the database, uses the same table, row and value helpers.
 */
public final class Store {

    private static SQLiteDatabase database;
    /** Tables already created on the current database. */
    private static final Set<String> preparedTables = new HashSet<>();
    private static final Map<Class<?>, Mapping> mappings = new HashMap<>();

    private Store() {
    }

    /** Called by HSEQApplication: every entity and model is stored in this database from now on. */
    static synchronized void use(SQLiteDatabase db) {
        database = db;
        preparedTables.clear();
    }

    /** The database, with the table of the given mapping created and up to date. */
    static SQLiteDatabase database(Mapping mapping) {
        return database(mapping.table, mapping.keyColumn, mapping.columns, mapping.fields);
    }

    /** The database, with the table created once for it; see {@link #create}. */
    public static synchronized SQLiteDatabase database(String table, String keyColumn, List<String> columns,
            List<Field> fields) {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("No entity store: the Application must extend HSEQApplication");
        }
        if (preparedTables.add(table)) {
            try {
                create(database, table, keyColumn, columns, fields);
            } catch (RuntimeException e) {
                preparedTables.remove(table);
                throw e;
            }
        }
        return database;
    }

    static synchronized Mapping mapping(Class<?> type) {
        Mapping m = mappings.get(type);
        if (m == null) {
            m = new Mapping(type);
            mappings.put(type, m);
        }
        return m;
    }

    /** A column or table name quoted for SQL. */
    public static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /** Creates the table (an INTEGER AUTOINCREMENT key and one column per field) if it is missing. */
    private static void create(SQLiteDatabase db, String table, String keyColumn, List<String> columns,
            List<Field> fields) {
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (").append(quote(keyColumn)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < columns.size(); i++) {
            create.append(", ").append(quote(columns.get(i))).append(' ').append(sqlType(fields.get(i).getType()));
        }
        db.execSQL(create.append(')').toString());
    }

    public static boolean isStorable(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == double.class || t == Double.class || t == float.class || t == Float.class
                || t == boolean.class || t == Boolean.class || t == String.class || t == Date.class;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    /** Binds the values at positions 1, 2, ..., each keeping its SQL type. */
    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Boolean) {
                program.bindLong(index, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                program.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Date) {
                program.bindLong(index, ((Date) value).getTime());
            } else if (value instanceof byte[]) {
                program.bindBlob(index, (byte[]) value);
            } else {
                program.bindString(index, value.toString());
            }
        }
    }

    /** Runs a SELECT with the values bound by type. */
    public static Cursor select(SQLiteDatabase db, String sql, final List<Object> args) {
        return db.rawQueryWithFactory((d, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /** Runs an UPDATE or DELETE with the values bound by type; returns the number of rows changed. */
    public static int update(SQLiteDatabase db, String sql, List<Object> args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /** The values of the fields of one entity or model, in the fields' order. */
    public static List<Object> values(List<Field> fields, Object row) {
        List<Object> values = new ArrayList<>();
        try {
            for (Field f : fields) {
                values.add(f.get(row));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Stores the values in the columns of one row and returns its id. With an id the row of that
     * id is updated; without one a new row is inserted and gets a new id.
     */
    public static long write(SQLiteDatabase db, String table, String keyColumn, List<String> columns,
            List<Object> values, Number id) {
        List<String> names = new ArrayList<>();
        for (String column : columns) {
            names.add(quote(column));
        }
        List<Object> args = new ArrayList<>(values);
        if (id != null) {
            args.add(id);
            String set = names.isEmpty() ? quote(keyColumn) + " = " + quote(keyColumn)
                    : String.join(" = ?, ", names) + " = ?";
            update(db, "UPDATE " + quote(table) + " SET " + set + " WHERE " + quote(keyColumn) + " = ?", args);
            return id.longValue();
        }
        SQLiteStatement insert = db.compileStatement(names.isEmpty()
                ? "INSERT INTO " + quote(table) + " DEFAULT VALUES"
                : "INSERT INTO " + quote(table) + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(names.size(), "?")) + ")");
        try {
            bind(insert, args);
            long rowId = insert.executeInsert();
            if (rowId < 0) {
                throw new IllegalStateException("Insert into " + table + " failed");
            }
            return rowId;
        } finally {
            insert.close();
        }
    }

    /** Sets each field from the row's column of the same position, where the cursor has that column. */
    public static void fill(Cursor c, Object row, List<Field> fields, List<String> columns)
            throws IllegalAccessException {
        for (int i = 0; i < fields.size(); i++) {
            int index = c.getColumnIndex(columns.get(i));
            if (index >= 0) {
                Field f = fields.get(i);
                f.set(row, read(c, index, f.getType()));
            }
        }
    }

    /** How one entity class is stored. */
    static final class Mapping {
        final Class<?> type;
        final String table;
        final Field keyField;
        final String keyColumn;
        /** The stored fields other than the key, and their column names, in the same order. */
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();

        Mapping(Class<?> type) {
            this.type = type;
            this.table = type.getSimpleName().toLowerCase(Locale.ROOT);
            Field key = null;
            List<Field> candidates = new ArrayList<>();
            for (Field f : type.getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || Modifier.isFinal(mod)
                        || !isStorable(f.getType())) {
                    continue;
                }
                Column c = f.getAnnotation(Column.class);
                if (c != null && c.primaryKey()) {
                    key = f;
                } else {
                    candidates.add(f);
                }
            }
            if (key == null || (key.getType() != int.class && key.getType() != Integer.class)) {
                throw new IllegalStateException(type.getName() + " has no int primary key field");
            }
            // Field order from reflection is not fixed; sort so that the column order is stable.
            Collections.sort(candidates, (a, b) -> a.getName().compareTo(b.getName()));
            Set<String> seen = new HashSet<>();
            keyField = key;
            keyColumn = columnName(key);
            seen.add(keyColumn.toLowerCase(Locale.ROOT));
            for (Field f : candidates) {
                String name = columnName(f);
                if (seen.add(name.toLowerCase(Locale.ROOT))) {
                    fields.add(f);
                    columns.add(name);
                }
            }
        }

        private static String columnName(Field f) {
            Column c = f.getAnnotation(Column.class);
            return (c != null && c.name().length() > 0) ? c.name() : f.getName();
        }

        int getId(Object entity) {
            try {
                Object v = keyField.get(entity);
                return v == null ? 0 : ((Number) v).intValue();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setId(Object entity, int id) {
            try {
                keyField.set(entity, id);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Builds an entity from the current row; NULL numbers load as 0, NULL booleans as false. */
        <T> T load(Cursor c) {
            try {
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                @SuppressWarnings("unchecked")
                T entity = (T) ctor.newInstance();
                int keyIndex = c.getColumnIndex(keyColumn);
                if (keyIndex >= 0) {
                    setId(entity, c.getInt(keyIndex));
                }
                fill(c, entity, fields, columns);
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load " + type.getName(), e);
            }
        }
    }

    /** The value of a row's column as the field type wants it; NULL numbers load as 0, booleans as false. */
    private static Object read(Cursor c, int index, Class<?> t) {
        boolean isNull = c.isNull(index);
        if (t == String.class) {
            return isNull ? null : c.getString(index);
        }
        if (t == Date.class) {
            return isNull ? null : new Date(c.getLong(index));
        }
        if (t == int.class || t == Integer.class) {
            return isNull ? 0 : c.getInt(index);
        }
        if (t == long.class || t == Long.class) {
            return isNull ? 0L : c.getLong(index);
        }
        if (t == double.class || t == Double.class) {
            return isNull ? 0d : c.getDouble(index);
        }
        if (t == float.class || t == Float.class) {
            return isNull ? 0f : c.getFloat(index);
        }
        return !isNull && c.getLong(index) != 0; // boolean / Boolean
    }
}
