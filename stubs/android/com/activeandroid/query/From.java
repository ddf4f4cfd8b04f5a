// Small replacement written for this app, because ActiveAndroid is not served by any registry.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.roscopeco.ormdroid.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The table part of a Select or Delete. where() clauses are SQL with "?" placeholders whose values
 * are bound as parameters; several where() calls must all hold.
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... values) {
        where.append(where.length() == 0 ? "" : " AND ").append('(').append(clause).append(')');
        if (values != null) {
            args.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** An ORDER BY term such as "startDate DESC". */
    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    /** The matching models (for a Delete: deletes them and returns an empty list). */
    public <T extends Model> List<T> execute() {
        if (delete) {
            Store.update(ActiveAndroid.database(type), "DELETE FROM \"" + ActiveAndroid.tableName(type) + "\""
                    + (where.length() == 0 ? "" : " WHERE " + where), args);
            return Collections.emptyList();
        }
        return ActiveAndroid.select(type, selectSql(0), args);
    }

    /** The first matching model or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = ActiveAndroid.select(type, selectSql(1), args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String selectSql(int limit) {
        return "SELECT * FROM \"" + ActiveAndroid.tableName(type) + "\""
                + (where.length() == 0 ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy)
                + (limit > 0 ? " LIMIT " + limit : "");
    }
}
