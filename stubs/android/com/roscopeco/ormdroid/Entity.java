// Small replacement written for this app, because the ORMDroid fork it uses is not served by any registry.
package com.roscopeco.ormdroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Base of the stored models. Each subclass is one table (its simple name in lower case) whose
 * columns are its public, non-static, non-transient fields of type int, long, double, float,
 * boolean (or their boxes), String or Date; the field marked {@code @Column(primaryKey = true)}
 * (or else the field named "id") is the AUTOINCREMENT key.
 *
 * <p>An entity is "transient" while it stands for no stored row: a new object, an object read
 * back from a Serializable extra (this class is not Serializable, so the flag starts over as
 * true), or one the app marks with {@code setTransient(true)} to store a copy. Saving a transient
 * entity inserts a new row with a new id; saving any other entity updates the row of its id.
 */
public abstract class Entity {

    private boolean mTransient = true;

    public static <T extends Entity> Query<T> query(Class<T> type) {
        return new Query<>(type);
    }

    /**
     * Stores the entity and returns its id. A transient entity (or one with no id yet) is
     * inserted and gets a new id; otherwise the row of its id is updated, and stored again under
     * that id if the row is gone.
     */
    public int save() {
        Store.Mapping m = Store.mapping(getClass());
        SQLiteDatabase db = Store.database(m);
        int id = m.getId(this);
        int n = m.columns.size();
        if (!mTransient && id > 0) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(Store.quote(m.table)).append(" SET ");
            for (int i = 0; i < n; i++) {
                sql.append(i == 0 ? "" : ", ").append(Store.quote(m.columns.get(i))).append(" = ?");
            }
            if (n == 0) {
                sql.append(Store.quote(m.keyColumn)).append(" = ").append(Store.quote(m.keyColumn));
            }
            sql.append(" WHERE ").append(Store.quote(m.keyColumn)).append(" = ?");
            SQLiteStatement update = db.compileStatement(sql.toString());
            try {
                for (int i = 0; i < n; i++) {
                    Store.bind(update, i + 1, m.valueOf(this, i));
                }
                Store.bind(update, n + 1, id);
                if (update.executeUpdateDelete() > 0) {
                    return id;
                }
            } finally {
                update.close();
            }
            insert(db, m, true);
            return id;
        }
        long rowId = insert(db, m, false);
        m.setId(this, (int) rowId);
        mTransient = false;
        return (int) rowId;
    }

    private long insert(SQLiteDatabase db, Store.Mapping m, boolean withId) {
        int n = m.columns.size();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        if (withId) {
            names.append(Store.quote(m.keyColumn));
            marks.append('?');
        }
        for (int i = 0; i < n; i++) {
            names.append(names.length() == 0 ? "" : ", ").append(Store.quote(m.columns.get(i)));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String sql = names.length() == 0
                ? "INSERT INTO " + Store.quote(m.table) + " DEFAULT VALUES"
                : "INSERT INTO " + Store.quote(m.table) + " (" + names + ") VALUES (" + marks + ")";
        SQLiteStatement insert = db.compileStatement(sql);
        try {
            int index = 1;
            if (withId) {
                Store.bind(insert, index++, m.getId(this));
            }
            for (int i = 0; i < n; i++) {
                Store.bind(insert, index++, m.valueOf(this, i));
            }
            long rowId = insert.executeInsert();
            if (rowId < 0) {
                throw new IllegalStateException("Insert into " + m.table + " failed");
            }
            return rowId;
        } finally {
            insert.close();
        }
    }

    /** Removes the row of this entity's id; a later save() stores it as a new row. */
    public void delete() {
        Store.Mapping m = Store.mapping(getClass());
        SQLiteDatabase db = Store.database(m);
        SQLiteStatement delete = db.compileStatement(
                "DELETE FROM " + Store.quote(m.table) + " WHERE " + Store.quote(m.keyColumn) + " = ?");
        try {
            Store.bind(delete, 1, m.getId(this));
            delete.executeUpdateDelete();
        } finally {
            delete.close();
        }
        mTransient = true;
    }

    /**
     * true: the next save() inserts a new row with a new id (used to store a copy);
     * false: the entity stands for the stored row of its id, so save() updates that row.
     */
    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }

    /** Marks an entity just read from its table. */
    void markStored() {
        mTransient = false;
    }
}
