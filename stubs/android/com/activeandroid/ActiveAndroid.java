// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
 * The SQLite side of the models, in the ORMDroid store's database ({@link Store}): one table per
 * model class ({@code @Table(name)}, or the class name) with an "Id" AUTOINCREMENT key and one
 * column per {@code @Column} field. Tables are created on first use and get missing columns added.
 * Values reach SQL only as bound parameters.
 */
public final class ActiveAndroid {

    static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();
    /** As in ActiveAndroid: a loaded row fills the one model that stands for it, by table@id. */
    private static final Map<String, Model> loaded = new HashMap<>();

    private ActiveAndroid() {
    }

    /** Forgets the loaded models; HSEQApplication calls this when it opens the database anew. */
    public static synchronized void initialize() {
        // Takes no Context and only clears the cache of loaded models, unlike ActiveAndroid's
        // initialize(Context), which opens the database and sets up the model tables.
        loaded.clear();
    }

    /** The table name of a model class; the table is created if needed. */
    public static String tableName(Class<? extends Model> type) {
        database(type);
        return info(type).table;
    }

    /** Runs a SELECT on the model's table and loads each row as a model. */
    public static <T extends Model> List<T> select(Class<? extends Model> type, String sql, final List<Object> args) {
        TableInfo info = info(type);
        List<T> result = new ArrayList<>();
        Cursor c = Store.select(database(type), sql, args);
        try {
            while (c.moveToNext()) {
                result.add(info.<T>load(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    static synchronized TableInfo info(Class<?> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }

    /** The database, with the model's table created if needed. */
    public static SQLiteDatabase database(Class<?> type) {
        TableInfo info = info(type);
        return Store.database(info.table, ID_COLUMN, info.columns, info.fields);
    }

    /** Forgets the loaded model of the key (table@id), once its row is deleted. */
    static synchronized void forget(String key) {
        loaded.remove(key);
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
            Set<String> seen = new HashSet<>();
            seen.add(ID_COLUMN.toLowerCase(Locale.ROOT));
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Column column = f.getAnnotation(Column.class);
                    if (column == null || Modifier.isStatic(f.getModifiers()) || !Store.isStorable(f.getType())) {
                        continue;
                    }
                    String name = column.name().length() > 0 ? column.name() : f.getName();
                    if (seen.add(name.toLowerCase(Locale.ROOT))) {
                        f.setAccessible(true);
                        fields.add(f);
                        columns.add(name);
                    }
                }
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
                Store.fill(c, model, fields, columns);
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load " + type.getName(), e);
            }
        }
    }
}
