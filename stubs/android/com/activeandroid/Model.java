// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Base of the ActiveAndroid models: a subclass is one table ({@code @Table(name)}) whose columns
 * are its {@code @Column} fields, plus the "Id" key that {@link #getId()} returns.
 */
public abstract class Model {

    private Long mId;

    /** The row id, or null while the model has not been saved. */
    public final Long getId() {
        return mId;
    }

    void setStoredId(long id) {
        mId = id;
    }

    /** Inserts the model (it gets an id) or updates the row of its id; returns the id. */
    public final Long save() {
        ActiveAndroid.TableInfo info = ActiveAndroid.info(getClass());
        SQLiteDatabase db = ActiveAndroid.database(info);
        int n = info.columns.size();
        if (mId != null) {
            String idColumn = ActiveAndroid.quote(ActiveAndroid.ID_COLUMN);
            StringBuilder sql = new StringBuilder("UPDATE ").append(ActiveAndroid.quote(info.table)).append(" SET ");
            for (int i = 0; i < n; i++) {
                sql.append(i == 0 ? "" : ", ").append(ActiveAndroid.quote(info.columns.get(i))).append(" = ?");
            }
            if (n == 0) {
                sql.append(idColumn).append(" = ").append(idColumn);
            }
            sql.append(" WHERE ").append(idColumn).append(" = ?");
            SQLiteStatement update = db.compileStatement(sql.toString());
            try {
                for (int i = 0; i < n; i++) {
                    ActiveAndroid.bind(update, i + 1, info.valueOf(this, i));
                }
                ActiveAndroid.bind(update, n + 1, mId);
                if (update.executeUpdateDelete() > 0) {
                    return mId;
                }
            } finally {
                update.close();
            }
        }
        // New, or its row is gone: insert (under its old id if it had one).
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        if (mId != null) {
            names.append(ActiveAndroid.quote(ActiveAndroid.ID_COLUMN));
            marks.append('?');
        }
        for (int i = 0; i < n; i++) {
            names.append(names.length() == 0 ? "" : ", ").append(ActiveAndroid.quote(info.columns.get(i)));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String table = ActiveAndroid.quote(info.table);
        SQLiteStatement insert = db.compileStatement(names.length() == 0
                ? "INSERT INTO " + table + " DEFAULT VALUES"
                : "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
        try {
            int index = 1;
            if (mId != null) {
                ActiveAndroid.bind(insert, index++, mId);
            }
            for (int i = 0; i < n; i++) {
                ActiveAndroid.bind(insert, index++, info.valueOf(this, i));
            }
            long rowId = insert.executeInsert();
            if (rowId < 0) {
                throw new IllegalStateException("Insert into " + info.table + " failed");
            }
            mId = rowId;
            return mId;
        } finally {
            insert.close();
        }
    }

    /** Removes the row of this model; the model then has no id. */
    public final void delete() {
        if (mId == null) {
            return;
        }
        ActiveAndroid.TableInfo info = ActiveAndroid.info(getClass());
        SQLiteDatabase db = ActiveAndroid.database(info);
        SQLiteStatement delete = db.compileStatement("DELETE FROM " + ActiveAndroid.quote(info.table)
                + " WHERE " + ActiveAndroid.quote(ActiveAndroid.ID_COLUMN) + " = ?");
        try {
            ActiveAndroid.bind(delete, 1, mId);
            delete.executeUpdateDelete();
        } finally {
            delete.close();
        }
        ActiveAndroid.forget(info.table + "@" + mId);
        mId = null;
    }

    /** Two models are equal when they stand for the same row of the same table. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Model && mId != null && getClass() == obj.getClass() && mId.equals(((Model) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : getClass().hashCode() * 31 + mId.hashCode();
    }
}
