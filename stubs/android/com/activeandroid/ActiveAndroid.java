// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.roscopeco.ormdroid.Store;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The SQLite side of the models: the database given by {@link #initialize}, one table per model
 * class ({@code @Table(name)}, or the class name) with an "Id" AUTOINCREMENT key and one column
 * per {@code @Column} field. Tables are created on first use and get missing columns added.
 * Values reach SQL only as bound parameters.
 */
public final class ActiveAndroid {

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
        Cursor c = Store.select(db, sql, args);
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
        return Store.quote(identifier);
    }

    private static void prepare(SQLiteDatabase db, TableInfo info) {
        Store.createOrWiden(db, info.table, ID_COLUMN, info.columns, info.fields);
    }

    static void bind(SQLiteProgram program, int index, Object value) {
        Store.bind(program, index, value);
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
                    if (column == null || Modifier.isStatic(f.getModifiers()) || !Store.isStorable(f.getType())) {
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
                        f.set(model, Store.read(c, index, f.getType()));
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load " + type.getName(), e);
            }
        }
    }
}
