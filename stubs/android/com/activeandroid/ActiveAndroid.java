// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The SQLite side of the models: the database given by {@link #initialize}, one table per model
 * class ({@code @Table(name)}, or the class name) with an "Id" AUTOINCREMENT key and one column
 * per {@code @Column} field. Tables are created on first use and get missing columns added.
 * Values reach SQL only as bound parameters.
 */
public final class ActiveAndroid {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    static final String ID_COLUMN = "Id";

    private static SQLiteDatabase database;
    private static final Set<String> preparedTables = new HashSet<>();
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();
    /** As in ActiveAndroid: a loaded row fills the one model that stands for it, by table@id. */
    private static final Map<String, Model> loaded = new HashMap<>();

    private ActiveAndroid() {
    }

    /** Stores every model in the given open database (HSEQApplication passes the app's one). */
    public static synchronized void initialize(SQLiteDatabase db) {
        database = db;
        preparedTables.clear();
        loaded.clear();
    }

    /** The table name of a model class; the table is created (or widened) if needed. */
    public static String tableName(Class<? extends Model> type) {
        TableInfo info = info(type);
        database(info);
        return info.table;
    }

    /** Runs a SELECT on the model's table and loads each row as a model. */
    public static <T extends Model> List<T> select(Class<? extends Model> type, String sql, final List<Object> args) {
        TableInfo info = info(type);
        SQLiteDatabase db = database(info);
        List<T> result = new ArrayList<>();
        Cursor c = db.rawQueryWithFactory((d, driver, editTable, query) -> {
            for (int i = 0; i < args.size(); i++) {
                bind(query, i + 1, args.get(i));
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
        try {
            while (c.moveToNext()) {
                result.add(info.<T>load(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** Runs an UPDATE/DELETE statement on the model's table; returns the number of rows changed. */
    public static int execute(Class<? extends Model> type, String sql, List<Object> args) {
        SQLiteDatabase db = database(info(type));
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                bind(statement, i + 1, args.get(i));
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    static synchronized TableInfo info(Class<?> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }

    static synchronized SQLiteDatabase database(TableInfo info) {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("ActiveAndroid is not initialised: the Application must extend HSEQApplication");
        }
        if (preparedTables.add(info.table)) {
            try {
                prepare(database, info);
            } catch (RuntimeException e) {
                preparedTables.remove(info.table);
                throw e;
            }
        }
        return database;
    }

    /** Forgets the loaded model of the key (table@id), once its row is deleted. */
    static synchronized void forget(String key) {
        loaded.remove(key);
    }

    static String quote(String identifier) {
        if (identifier == null || !IDENTIFIER.matcher(identifier).matches()) {
            throw new IllegalArgumentException("Not a table or column name: " + identifier);
        }
        return "\"" + identifier + "\"";
    }

    private static void prepare(SQLiteDatabase db, TableInfo info) {
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(info.table))
                .append(" (").append(quote(ID_COLUMN)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < info.columns.size(); i++) {
            create.append(", ").append(quote(info.columns.get(i))).append(' ').append(sqlType(info.fields.get(i).getType()));
        }
        db.execSQL(create.append(')').toString());
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + quote(info.table) + ")", null);
        try {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                existing.add(c.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        } finally {
            c.close();
        }
        for (int i = 0; i < info.columns.size(); i++) {
            if (!existing.contains(info.columns.get(i).toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + quote(info.table) + " ADD COLUMN " + quote(info.columns.get(i))
                        + ' ' + sqlType(info.fields.get(i).getType()));
            }
        }
    }

    private static boolean isStorable(Class<?> t) {
        return t.isPrimitive() && t != char.class && t != void.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class
                || t == Double.class || t == Float.class || t == Boolean.class
                || t == String.class || t == Date.class || t == byte[].class;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }

    static void bind(SQLiteProgram program, int index, Object value) {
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

    /** How one model class is stored. */
    static final class TableInfo {
        final Class<?> type;
        final String table;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();

        TableInfo(Class<?> type) {
            this.type = type;
            Table t = type.getAnnotation(Table.class);
            this.table = (t != null && t.name().length() > 0) ? t.name() : type.getSimpleName();
            quote(table);
            Set<String> seen = new HashSet<>();
            seen.add(ID_COLUMN.toLowerCase(Locale.ROOT));
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Column column = f.getAnnotation(Column.class);
                    if (column == null || Modifier.isStatic(f.getModifiers()) || !isStorable(f.getType())) {
                        continue;
                    }
                    String name = column.name().length() > 0 ? column.name() : f.getName();
                    quote(name);
                    if (seen.add(name.toLowerCase(Locale.ROOT))) {
                        f.setAccessible(true);
                        fields.add(f);
                        columns.add(name);
                    }
                }
            }
        }

        Object valueOf(Object model, int column) {
            try {
                return fields.get(column).get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Builds a model from the current row; NULL gives null (0 / false for primitives). */
        @SuppressWarnings("unchecked")
        <T extends Model> T load(Cursor c) {
            try {
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                int idIndex = c.getColumnIndex(ID_COLUMN);
                String key = idIndex >= 0 && !c.isNull(idIndex) ? table + "@" + c.getLong(idIndex) : null;
                T model;
                synchronized (ActiveAndroid.class) {
                    model = key == null ? null : (T) loaded.get(key);
                    if (model == null) {
                        model = (T) ctor.newInstance();
                    }
                    if (key != null) {
                        model.setStoredId(c.getLong(idIndex));
                        loaded.put(key, model);
                    }
                }
                for (int i = 0; i < fields.size(); i++) {
                    int index = c.getColumnIndex(columns.get(i));
                    if (index >= 0) {
                        Field f = fields.get(i);
                        f.set(model, read(c, index, f.getType()));
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load " + type.getName(), e);
            }
        }

        private static Object read(Cursor c, int index, Class<?> t) {
            if (c.isNull(index)) {
                if (!t.isPrimitive()) {
                    return null;
                }
                if (t == boolean.class) {
                    return false;
                }
                return read(t, 0L, 0d);
            }
            if (t == String.class) {
                return c.getString(index);
            }
            if (t == byte[].class) {
                return c.getBlob(index);
            }
            if (t == Date.class) {
                return new Date(c.getLong(index));
            }
            if (t == boolean.class || t == Boolean.class) {
                return c.getLong(index) != 0;
            }
            return read(t, c.getLong(index), c.getDouble(index));
        }

        private static Object read(Class<?> t, long l, double d) {
            if (t == int.class || t == Integer.class) {
                return (int) l;
            }
            if (t == long.class || t == Long.class) {
                return l;
            }
            if (t == short.class || t == Short.class) {
                return (short) l;
            }
            if (t == byte.class || t == Byte.class) {
                return (byte) l;
            }
            if (t == float.class || t == Float.class) {
                return (float) d;
            }
            return d;
        }
    }
}
